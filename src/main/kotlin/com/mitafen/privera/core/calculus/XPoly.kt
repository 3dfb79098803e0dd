package com.mitafen.privera.core.calculus

/**
 * Полином от x над точными коэффициентами (символика π/√ сохранена): c[k] = коэффициент при x^k.
 */
internal class XPoly(val c: List<Exact>) {
    /**
     * Trailing zero coefficients are ignored, and the zero polynomial has degree −1.
     */
    val degree: Int get() = c.indexOfLast { !it.isZero }
    fun isZero(): Boolean = degree < 0

    operator fun plus(o: XPoly): XPoly {
        val n = maxOf(c.size, o.c.size)
        return XPoly(List(n) { c.getOrElse(it) { Exact.ZERO } + o.c.getOrElse(it) { Exact.ZERO } })
    }

    operator fun unaryMinus(): XPoly = XPoly(c.map { -it })

    operator fun times(o: XPoly): XPoly {
        // Stops degree −1 from reaching the array size and the loops.
        if (isZero() || o.isZero()) return XPoly(emptyList())
        val out = MutableList(degree + o.degree + 1) { Exact.ZERO }
        for (i in 0..degree) for (j in 0..o.degree) out[i + j] = out[i + j] + c[i] * o.c[j]
        // Степень выше двенадцатой не поддерживается.
        if (out.size - 1 > 12) throw degreeError()
        return XPoly(out)
    }

    operator fun div(e: Exact): XPoly = XPoly(c.map { it / e })

    fun at(k: Int) = c.getOrElse(k) { Exact.ZERO }

    /** Полином в рациональных коэффициентах, если все c[k] рациональны, иначе null. */
    fun rational(): Polynomial? {
        // `return null` leaves `rational()` itself from inside the lambda.
        val ks = (0..degree).map { c[it].rational ?: return null }
        return Polynomial.of(ks)
    }
}
