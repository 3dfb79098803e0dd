package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.gcd
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.quadratic.mulExact

/**
 * Рациональная функция num/den. Конструктор [of] приводит знаменатель к целым
 * коэффициентам без общего делителя с положительным старшим коэффициентом.
 */
class RationalFunction private constructor(val num: Polynomial, val den: Polynomial) {

    val isPolynomial: Boolean get() = den.isConstant

    operator fun plus(o: RationalFunction): RationalFunction {
        // Each numerator is scaled by d/den, so both terms share the denominator d.
        val d = commonMultiple(den, o.den)
        return of(num * d.divMod(den).first + o.num * d.divMod(o.den).first, d)
    }

    /**
     * This skips of(): negating num keeps den normalized.
     */
    operator fun unaryMinus(): RationalFunction = RationalFunction(-num, den)
    operator fun minus(o: RationalFunction): RationalFunction = this + (-o)

    operator fun times(o: RationalFunction): RationalFunction = of(num * o.num, den * o.den)

    operator fun div(o: RationalFunction): RationalFunction {
        require(!o.num.isZero) { "деление на нуль" }
        return of(num * o.den, den * o.num)
    }

    /** gcd(num, den). */
    fun common(): Polynomial = commonDivisor(num, den)

    /** Сокращение числителя и знаменателя на [common]. */
    fun reduced(): RationalFunction {
        val g = common()
        return of(num.divMod(g).first, den.divMod(g).first)
    }

    companion object {
        private val ONE = Polynomial.constant(Fraction.ONE)

        fun of(p: Polynomial): RationalFunction = RationalFunction(p, ONE)

        /**
         * Домножает num и den на общий множитель так, чтобы коэффициенты den стали целыми
         * без общего делителя, а старший — положительным. Нулевой знаменатель → [IllegalArgumentException].
         */
        fun of(num: Polynomial, den: Polynomial): RationalFunction {
            require(!den.isZero) { "нулевой знаменатель" }
            // mult is the lcm of the coefficient denominators, and g is the gcd of the resulting
            // integer coefficients. Example: 2/3·x − 4/3 gives mult = 3, integers 2 and −4, g = 2.
            // The scale is 3/2, so den = x − 2.
            var mult = 1L
            for (c in den.coefficients) mult = lcm(mult, c.den)
            var g = 0L
            for (c in den.coefficients) g = gcd(g, mulExact(c.num, mult / c.den))
            // A negative g makes the leading coefficient of den positive.
            if (den.leading.negative) g = -g
            val scale = Fraction.of(mult, g)
            return RationalFunction(num * scale, den * scale)
        }
    }

    /** Производная; [powers] используется, если gcd(den, den′) вычислить не удалось. */
    fun derivative(powers: Powers? = null): RationalFunction {
        // Dividing by g = gcd(q, q′) keeps the denominator below q². Example: q = x² gives g = x,
        // h = x, k = 2, so (p/x²)′ = (p′x − 2p)/x³.
        val (g, h, k) = split(powers)
        // (p/q)′ = (p′h − p·k)/(g·h²), где q = g·h, q′ = g·k.
        return of(num.derivative() * h - num * k, g * h * h)
    }

    /**
     * Разложение den = g·h, g = gcd(den, den′), k = den′/g. Если gcd не вычислим, g берётся
     * из [powers], уменьшенного на 1, при условии, что он делит den и den′; иначе
     * исключение пробрасывается.
     */
    private fun split(powers: Powers?): Triple<Polynomial, Polynomial, Polynomial> {
        val den1 = den.derivative()
        val g = try { commonDivisor(den, den1) } catch (ex: ArithmeticException) {
            powers ?: throw ex
            // Each exponent is lowered by one. The result is used only if it divides both den and
            // den′.
            val red = powers.reduced(-1)
            val sg = red.polynomial()
            if (den.divMod(sg).second.isZero && den1.divMod(sg).second.isZero) sg else throw ex
        }
        return Triple(g, den.divMod(g).first, den1.divMod(g).first)
    }

    /** (num/den)′ + p·(num/den) с тем же знаменателем g·h², что и у [derivative]. */
    fun derivativePlus(p: Polynomial, powers: Powers? = null): RationalFunction {
        val (g, h, k) = split(powers)
        // p·num/(g·h) is rewritten over g·h² as p·num·h.
        return of(num.derivative() * h - num * k + (num * p) * h, g * h * h)
    }

    /** Значение в точке в double. */
    fun valueAt(x: Double): Double = num.valueAt(x) / den.valueAt(x)

    /**
     * of() never cancels common factors, so x/x² and 1/x compare unequal.
     */
    override fun equals(other: Any?): Boolean =
        other is RationalFunction && other.num == num && other.den == den

    override fun hashCode(): Int = 31 * num.hashCode() + den.hashCode()

    override fun toString(): String =
        if (isPolynomial) "$num" else "($num)/($den)"
}
