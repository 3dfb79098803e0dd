package com.mitafen.privera.feature.catalog.presentation

/** Glyph for a subject; unknown subjects fall back to the first letter of the title. */
fun subjectGlyph(slug: String, title: String): String = when (slug) {
    "math" -> "Σ"
    "physics" -> "Ω"
    "chemistry" -> "pH"
    "biology" -> "ДНК"
    "russian" -> "Ё"
    "informatics" -> "</>"
    else -> title.take(1)
}

/** Glyph for a section; unknown sections fall back to the first letter of the title. */
fun sectionGlyph(subject: String, section: String, title: String): String =
    SECTION_GLYPHS["$subject/$section"] ?: title.take(1)

// Keyed by "subject/section" slug.
private val SECTION_GLYPHS: Map<String, String> = mapOf(
    // physics
    "physics/intro" to "м", "physics/structure" to "H₂O", "physics/mechanics" to "v",
    "physics/pressure" to "p", "physics/energy" to "A", "physics/thermal" to "t°",
    "physics/electricity" to "I", "physics/magnetism" to "B", "physics/optics" to "n",
    "physics/waves" to "T", "physics/nuclear" to "α", "physics/astronomy" to "*",
    // mathematics
    "math/arithmetic" to "1+2", "math/algebra" to "x+y", "math/geometry" to "△",
    "math/probability" to "P",
    // chemistry
    "chemistry/intro" to "H₂", "chemistry/atom" to "Fe", "chemistry/bond" to "A–B",
    "chemistry/quantity" to "ν", "chemistry/inorganic" to "NaCl", "chemistry/solutions" to "pH",
    "chemistry/reactions" to "→", "chemistry/redox" to "e−", "chemistry/nonmetals" to "S",
    "chemistry/metals" to "Cu", "chemistry/organic" to "C", "chemistry/hydrocarbons" to "CH₄",
    "chemistry/oxygen-organic" to "OH", "chemistry/bio" to "NH₂", "chemistry/tables" to "#",
    // russian
    "russian/phonetics" to "[а]", "russian/lexis" to "сл", "russian/morphemics" to "^",
    "russian/morphology" to "сущ", "russian/spell-root" to "о/а", "russian/spell-prefix" to "пре",
    "russian/spell-suffix" to "-нн-", "russian/spell-letters" to "жи", "russian/spell-joint" to "-",
    "russian/syntax" to "[ ]", "russian/complicated" to ",", "russian/complex" to "[ ],",
    "russian/speech" to "«»", "russian/text" to "¶", "russian/analysis" to "1–4",
    // informatics
    "informatics/information" to "bit", "informatics/coding" to "Кб", "informatics/numbers" to "₁₀",
    "informatics/logic" to "∧∨", "informatics/algorithms" to "→", "informatics/programming" to "{ }",
    "informatics/models" to "o–o", "informatics/data" to "A1", "informatics/computer" to "/",
    "informatics/networks" to "IP",
    // biology
    "biology/science" to "Био", "biology/cell" to "2n", "biology/microbes" to "μ",
    "biology/plants" to "CO₂", "biology/animals" to "Зоо", "biology/human" to "Hb",
    "biology/metabolism" to "АТФ", "biology/reproduction" to "1→2", "biology/genetics" to "Aa",
    "biology/evolution" to "↑", "biology/ecology" to "Эко",
)
