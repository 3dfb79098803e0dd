package com.mitafen.privera.feature.molar

/**
 * Идентификаторы статей, относящихся к экрану молярных расчётов.
 */
val MOLAR_ARTICLES = setOf(
    "chemistry.intro.relative-mass",
    "chemistry.quantity.molar-mass",
    "chemistry.intro.mass-fraction",
    "chemistry.solutions.crystal-hydrates",
)
