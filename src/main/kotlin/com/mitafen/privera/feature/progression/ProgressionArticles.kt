package com.mitafen.privera.feature.progression

import com.mitafen.privera.core.progression.ProgressionMode

/**
 * Wiki article ids that host the progression calculator, mapped to the mode it opens in.
 */
val PROGRESSION_ARTICLES: Map<String, ProgressionMode> = mapOf(
    "math.algebra.arithmetic-progression" to ProgressionMode.ARITHMETIC,
    "math.algebra.geometric-progression" to ProgressionMode.GEOMETRIC,
)
