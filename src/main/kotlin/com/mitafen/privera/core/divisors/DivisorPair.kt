package com.mitafen.privera.core.divisors

/** A pair of divisors [small] and [large], shown at step [step]. */
data class DivisorPair(val small: Long, val large: Long, val step: Int)
