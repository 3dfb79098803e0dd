package com.mitafen.privera.core.intervals

import com.mitafen.privera.core.calculus.RealValue
import com.mitafen.privera.core.calculus.Sign
import com.mitafen.privera.core.calculus.same

/**
 * Полное решение: части числовой оси с точечной проверкой [contains].
 */
class IntervalSolution(
    val relation: Relation,
    val points: List<ZeroPoint>,
    /** Знаки на частях оси. */
    val signs: List<Sign>,
    /** Объединение решений — изолированные точки и открытые/закрытые промежутки. */
    val parts: List<Part>,
) {
    /** Годится ли вещественное [x]. */
    fun contains(x: Double): Boolean = parts.any { part ->
        when (part) {
            is Part.Point -> same(part.x, RealValue.Approximate(x))
            is Part.Range -> {
                // A null bound is infinite. Past the bound, x passes by strict comparison. At the
                // bound itself, x passes only if that end is closed and same matches it. With from
                // 1 closed and to 3 open, 1 passes but 3 fails.
                val fine =
                    (part.from == null || x > part.from.approx || (part.fromClosed && same(part.from, RealValue.Approximate(x)))) &&
                        (part.to == null || x < part.to.approx || (part.toClosed && same(part.to, RealValue.Approximate(x))))
                fine
            }
        }
    }
}
