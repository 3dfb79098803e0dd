package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.gcd
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.quadratic.mulExact
import com.mitafen.privera.core.quadratic.addExact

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

/** Найбільший спільний дільник (зведений); якщо обидва многочлени нульові, дільник — константа 1. */
fun commonDivisor(a: Polynomial, b: Polynomial): Polynomial {
    // Ненульова константа ділить будь-що — спільний дільник 1.
    if ((!a.isZero && a.isConstant) || (!b.isZero && b.isConstant)) return Polynomial.constant(Fraction.ONE)
    // Euclid's algorithm runs on primitive integer coefficient lists, so no fractions appear until
    // the result is made monic.
    var x = integral(a)
    var y = integral(b)
    while (y.isNotEmpty()) { val r = remainder(x, y); x = y; y = r }
    return if (x.isEmpty()) Polynomial.constant(Fraction.ONE)
    else Polynomial.of(x.map { Fraction.of(it) }).monic()
}

/** Найменше спільне кратне = a·b ÷ gcd; a·b ділиться на gcd точно. */
fun commonMultiple(a: Polynomial, b: Polynomial): Polynomial =
    a.times(b).divMod(commonDivisor(a, b)).first

/** Коефіцієнти, зведені до спільного знаменника: цілі й примітивні. */
private fun integral(p: Polynomial): List<Long> {
    if (p.isZero) return emptyList()
    var l = 1L
    for (c in p.coefficients) l = lcm(l, c.den)
    // l is a multiple of every denominator, so l / den is exact: coefficients 1/2 and 2/3 give l =
    // 6 and [3, 4].
    return primitive(p.coefficients.map { mulExact(it.num, l / it.den) })
}

private fun primitive(c: List<Long>): List<Long> {
    var g = 0L
    for (k in c) g = gcd(g, k)
    return c.map { it / g }
}

/** Остача від псевдоділення з цілими коефіцієнтами, на кожному кроці зведена до примітивної форми. */
private fun remainder(x: List<Long>, y: List<Long>): List<Long> {
    var r = x
    val dy = y.lastIndex
    while (r.size > dy) {
        // Scaling r by m and y by n cancels the leading terms: leads 4 and 6 give g = 2, m = 3, n
        // = 2, and 3·4 − 2·6 = 0.
        val g = gcd(r.last(), y.last())
        val m = y.last() / g    // множник для остачі
        val n = r.last() / g    // множник для дільника
        val shift = r.lastIndex - dy
        r = r.mapIndexed { i, c ->
            val sub = if (i >= shift) mulExact(n, y[i - shift]) else 0L
            addExact(mulExact(m, c), -sub)
        }.dropLast(1).dropLastWhile { it == 0L }
        if (r.isEmpty()) return r
        r = primitive(r)
    }
    return r
}
