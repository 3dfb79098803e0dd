package com.mitafen.privera.core.calculus

/**
 * A point on the number line at `x`, with its `excluded` and `closed` flags.
 */
public data class LinePoint(
    val x: RealValue,
    val excluded: Boolean,
    val closed: Boolean = false,
)
