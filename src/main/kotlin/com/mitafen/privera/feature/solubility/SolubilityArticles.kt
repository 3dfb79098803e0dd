package com.mitafen.privera.feature.solubility

/**
 * ID статей, связанных с таблицей растворимости.
 */
val SOLUBILITY_ARTICLES: Set<String> = setOf(
    "chemistry.tables.solubility",
    "chemistry.solutions.ionic-equations",
    "chemistry.solutions.solubility",
    "chemistry.inorganic.bases",
    "chemistry.inorganic.salts",
)
