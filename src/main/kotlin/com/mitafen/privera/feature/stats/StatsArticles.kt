/*
 * Maps article keys to the stats calculator setup each article opens with.
 */
package com.mitafen.privera.feature.stats

import com.mitafen.privera.core.stats.StatsMode

/**
 * Only the dispersion entry turns spread on; the others keep the default.
 */
val STATS_ARTICLES = mapOf(
    "math.arithmetic.mean" to StatsEntry(StatsMode.SERIES),
    "math.algebra.mean-range" to StatsEntry(StatsMode.SERIES),
    "math.algebra.mode-median" to StatsEntry(StatsMode.SERIES),
    "math.algebra.dispersion" to StatsEntry(StatsMode.SERIES, spread = true),
)
