package com.mitafen.privera.core.progression

import com.mitafen.privera.core.quadratic.Fraction

/** Известный член прогрессии: номер k и значение. */
data class Known(val k: Long, val value: Fraction)
