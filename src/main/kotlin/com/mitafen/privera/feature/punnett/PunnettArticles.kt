package com.mitafen.privera.feature.punnett

/**
 * Article ids that belong to the Punnett tool.
 */
val PUNNETT_ARTICLES: Set<String> = setOf(
    "biology.genetics.monohybrid",
    "biology.genetics.dihybrid",
    "biology.genetics.sex-genetics",
    "biology.genetics.ege-28-problems",
)
