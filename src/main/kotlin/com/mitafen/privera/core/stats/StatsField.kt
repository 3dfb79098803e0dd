package com.mitafen.privera.core.stats

/** Which raw input a [StatsResult.Problem] points at, so the screen can mark that field. */
enum class StatsField { NUMBERS, COUNTS, MEAN, TOTAL }
