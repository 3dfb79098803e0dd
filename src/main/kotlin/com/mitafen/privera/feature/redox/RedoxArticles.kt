package com.mitafen.privera.feature.redox

/**
 * Text articles relevant to the redox (oxidation–reduction) section.
 */
val REDOX_ARTICLES: Set<String> = setOf(
    "chemistry.redox.basics",
    "chemistry.redox.electron-balance",
    "chemistry.redox.typical-agents",
    "chemistry.bond.oxidation-state",
    "chemistry.intro.mass-conservation",
)
