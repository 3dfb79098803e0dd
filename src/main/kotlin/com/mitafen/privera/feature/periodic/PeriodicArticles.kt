/*
 * Holds static lookup data for periodic-table articles: a set of article ids and a map from
 * element symbol to related article links. Both values are built once when the file is initialized
 * and have no functions around them. Element families reuse one private ArticleLink per family, so
 * many symbols point to the same link.
 */
package com.mitafen.privera.feature.periodic

/**
 * A set, so membership checks ignore order and duplicate ids collapse.
 */
val PERIODIC_ARTICLES = setOf(
    "chemistry.tables.periodic",
    "chemistry.atom.periodic-table",
    "chemistry.atom.periodic-law",
    "chemistry.atom.properties-trend",
    "chemistry.atom.shells",
    "chemistry.atom.configurations",
    "chemistry.atom.periodic-modern",
)

/**
 * These family links are shared by several map entries below instead of being built once per
 * element.
 */
private val HALOGENS = ArticleLink("chemistry.nonmetals.halogens", "Галогены")
private val ALKALI = ArticleLink("chemistry.metals.alkali", "Щелочные металлы")
private val ALKALINE_EARTH =
    ArticleLink("chemistry.metals.alkaline-earth", "Щёлочноземельные металлы и жёсткость воды")
private val COPPER_ZINC = ArticleLink("chemistry.metals.copper-zinc", "Медь и цинк")
private val NOBLE_GASES = ArticleLink("chemistry.nonmetals.noble-gases", "Благородные газы")

/**
 * Keys are case-sensitive element symbols, 35 in all, and each value holds exactly one link. A
 * symbol that is not listed has no entry, so get returns null.
 */
val ELEMENT_ARTICLES: Map<String, List<ArticleLink>> = buildMap {
    put("H", listOf(ArticleLink("chemistry.nonmetals.hydrogen", "Водород")))
    put("O", listOf(ArticleLink("chemistry.nonmetals.oxygen", "Кислород")))
    put("N", listOf(ArticleLink("chemistry.nonmetals.nitrogen", "Азот и аммиак")))
    put("S", listOf(ArticleLink("chemistry.nonmetals.sulfur", "Сера и её соединения")))
    put("C", listOf(ArticleLink("chemistry.nonmetals.carbon", "Углерод")))
    put("Si", listOf(ArticleLink("chemistry.nonmetals.silicon", "Кремний и его соединения")))
    put("P", listOf(ArticleLink("chemistry.nonmetals.phosphorus", "Фосфор и его соединения")))
    put("Al", listOf(ArticleLink("chemistry.metals.aluminium", "Алюминий")))
    put("Fe", listOf(ArticleLink("chemistry.metals.iron", "Железо и его соединения")))
    put("Cr", listOf(ArticleLink("chemistry.metals.chromium", "Хром и его соединения")))
    put("Mn", listOf(ArticleLink("chemistry.metals.manganese", "Марганец и его соединения")))
    // Each symbol gets its own list, but the ArticleLink inside is the shared family instance. No
    // symbol in these loops repeats a key from the single puts above, so nothing is overwritten.
    for (symbol in listOf("F", "Cl", "Br", "I", "At")) put(symbol, listOf(HALOGENS))
    for (symbol in listOf("Li", "Na", "K", "Rb", "Cs", "Fr")) put(symbol, listOf(ALKALI))
    for (symbol in listOf("Be", "Mg", "Ca", "Sr", "Ba")) put(symbol, listOf(ALKALINE_EARTH))
    for (symbol in listOf("Cu", "Zn")) put(symbol, listOf(COPPER_ZINC))
    for (symbol in listOf("He", "Ne", "Ar", "Kr", "Xe", "Rn")) put(symbol, listOf(NOBLE_GASES))
}
