package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/**
 * Носитель знаменателя: список факторов с их показателями.
 */
class Powers(val factors: List<Factor>) {

    /** Сдвигает показатель каждого фактора на [k]. */
    fun shifted(k: Int): Powers = Powers(factors.map { it.copy(power = it.power + k) })

    /** Как [shifted], но отбрасывает факторы с неположительным показателем. */
    fun reduced(k: Int): Powers =
        Powers(factors.map { it.copy(power = it.power + k) }.filter { it.power > 0 })

    /** Удваивает показатели всех факторов. */
    fun squared(): Powers = Powers(factors.map { it.copy(power = it.power * 2) })

    /** Произведение факторов в их степенях. */
    fun polynomial(): Polynomial =
        factors.fold(Polynomial.constant(Fraction.ONE)) { acc, f -> acc * f.polynomial.pow(f.power) }

    /**
     * Совпадает ли нормированный знаменатель 1/[polynomial] с [den];
     * при [ArithmeticException] — нет.
     */
    fun matches(den: Polynomial): Boolean =
        try {
            // Comparing normalized denominators makes the result independent of the scale of the
            // factors. For example, a factor 2x+2 still matches x+1.
            RationalFunction.of(Polynomial.constant(Fraction.ONE), polynomial()).den == den
        } catch (_: ArithmeticException) { false }

    companion object {

        /**
         * Носитель из разложения [den] через [Roots.factor]; факторы степени ≥ 6 дополнительно
         * раскладываются на бесквадратные. Если разложение не удалось — бесквадратное
         * разложение всего [den].
         */
        fun of(den: Polynomial): Powers {
            // If factoring fails, the whole den becomes one factor of power 1. Yun's method is
            // then applied to it.
            val nofactors = try {
            Roots.factor(den).factors
                .flatMap { if (it.polynomial.degree >= 6) squareFree(it) else listOf(it) }
        } catch (_: ArithmeticException) { squareFree(Factor(den, 1)) }
            return Powers(merged(nofactors))
        }

        /**
         * Склейка факторов одной кратности в нормированное произведение.
         */
        private fun merged(nofactors: List<Factor>): List<Factor> = try {
            // Factors with equal power are multiplied into one factor. sortedBy is stable, so x
            // goes first and the rest keep their grouping order.
            nofactors.groupBy(Factor::power).map { (p, group) ->
                val prod = group.fold(Polynomial.constant(Fraction.ONE)) { acc, f -> acc * f.polynomial }
                Factor(normalized(prod), p)
            }.sortedBy { it.polynomial != Polynomial.X } // фактор x идёт первым
        } catch (_: ArithmeticException) { nofactors }

        /** Бесквадратное разложение Юна; кратности умножаются на показатель [f0]. */
        private fun squareFree(f0: Factor): List<Factor> = try {
            val out = mutableListOf<Factor>()
            // Yun's method starts with c = gcd(f, f′) and w = f/c. Example: f = x²(x+1) gives c =
            // x and w = x(x+1).
            var c = commonDivisor(f0.polynomial, f0.polynomial.derivative())
            var w = f0.polynomial.divMod(c).first
            var i = 1
            // Each pass removes one level of multiplicity from c. In the example, the first pass
            // gives y = x and z = x+1 with power 1·p. Then w = x and c becomes constant.
            while (!c.isConstant) {
                val y = commonDivisor(w, c)
                val z = w.divMod(y).first
                // A constant z means no factor has multiplicity i, so nothing is added for that i.
                if (!z.isConstant) out.add(Factor(normalized(z), i * f0.power))
                i++; w = y; c = c.divMod(y).first
            }
            // The remaining w has the highest multiplicity. In the example it is x with power 2·p.
            if (!w.isConstant) out.add(Factor(normalized(w), i * f0.power))
            out
        } catch (_: ArithmeticException) { listOf(f0) }

        /** Знаменатель 1/p после нормировки [RationalFunction.of]. */
        private fun normalized(p: Polynomial): Polynomial =
            RationalFunction.of(Polynomial.constant(Fraction.ONE), p).den
    }
}
