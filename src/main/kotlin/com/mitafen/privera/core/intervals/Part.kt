package com.mitafen.privera.core.intervals

import com.mitafen.privera.core.calculus.RealValue

/** Часть решения на оси. */
sealed interface Part {
    /** Изолированная точка решения. */
    data class Point(val x: RealValue) : Part

    /** Промежуток: границы null = ±∞, closed — включены в решение. */
    data class Range(
        val from: RealValue?,
        val to: RealValue?,
        val fromClosed: Boolean,
        val toClosed: Boolean,
    ) : Part
}
