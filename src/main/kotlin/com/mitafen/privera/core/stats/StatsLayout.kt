package com.mitafen.privera.core.stats

/**
 * The calculation's layout: [captions] describe the figures, [blocks] carry
 * the tables and formulas, [answer] the answer figures.
 */
data class StatsLayout(
    val blocks: List<StatsBlock>,
    val captions: List<String>,
    val answer: List<String>,
)
