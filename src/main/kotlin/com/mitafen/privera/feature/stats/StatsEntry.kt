/*
 * Pairs a calculator mode with a flag for showing spread, off by default.
 */
package com.mitafen.privera.feature.stats

import com.mitafen.privera.core.stats.StatsMode

data class StatsEntry(val mode: StatsMode, val spread: Boolean = false)
