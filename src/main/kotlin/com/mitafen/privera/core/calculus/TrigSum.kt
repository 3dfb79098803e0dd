/*
 * Represents a sum of base traces, each weighted by a polynomial in x. Addition merges
 * coefficients key by key and discards any that cancel to zero. Multiplication expands every pair
 * of terms, but allows only pairs where one side is ONE. constant reads the sum back as a number
 * when only a degree-zero ONE term is left.
 */
package com.mitafen.privera.core.calculus

/**
 * Сумма `Σ pᵢ(x)·bᵢ`: каждому базовому следу [TrigBase] отвечает свой полином по `x`.
 */
internal class TrigSum(val map: Map<TrigBase, XPoly>) {
    operator fun plus(o: TrigSum): TrigSum {
        val out = map.toMutableMap()
        o.map.forEach { (b, p) -> out[b] = (out[b] ?: XPoly(emptyList())) + p }
        // Keeping no zero entries lets an empty map stand for the zero sum, which constant relies
        // on.
        val cleaned = out.filterValues { !it.isZero() }
        return TrigSum(cleaned)
    }

    operator fun unaryMinus(): TrigSum = TrigSum(map.mapValues { -it.value })

    operator fun times(o: TrigSum): TrigSum {
        var acc = TrigSum(emptyMap())
        map.forEach { (b1, p1) ->
            o.map.forEach { (b2, p2) ->
                // `1` умножает всё. Произведение двух неединичных следов не поддерживается.
                val base = when {
                    // For example, x·ONE times 2·b gives b → 2x; any pair of two non-ONE traces
                    // throws UnsupportedShape.
                    b1 == TrigBase.ONE -> b2
                    b2 == TrigBase.ONE -> b1
                    else -> throw UnsupportedShape()
                }
                acc += TrigSum(mapOf(base to p1 * p2))
            }
        }
        return acc
    }

    /** Константа, если сумма — константа (все полиномы свелись к числу). */
    val constant: Exact?
        get() = when {
            map.isEmpty() -> Exact.ZERO
            map.keys == setOf(TrigBase.ONE) && map.getValue(TrigBase.ONE).degree == 0 ->
                map.getValue(TrigBase.ONE).at(0)
            else -> null
        }

    companion object {
        /**
         * Zero maps to an empty map, matching the form plus leaves after cancellation.
         */
        fun of(e: Exact) = TrigSum(if (e.isZero) emptyMap() else mapOf(TrigBase.ONE to XPoly(listOf(e))))

        val X = TrigSum(mapOf(TrigBase.ONE to XPoly(listOf(Exact.ZERO, Exact.ONE))))
    }
}
