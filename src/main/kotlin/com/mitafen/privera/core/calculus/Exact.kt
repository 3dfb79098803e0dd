/*
 * Exact values are stored as a map from basis (n, j) to a rational coefficient, and the operations
 * here never store a zero coefficient, so an empty map means zero. Addition merges the maps;
 * multiplication multiplies every pair of terms and recombines radicals through their gcd;
 * division only accepts a single-term divisor. Sign and ordering come from a floating-point
 * approximation with a relative tolerance. toReal turns the simplest cases back into a rational or
 * a single surd.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.Surd
import com.mitafen.privera.core.quadratic.gcd
import com.mitafen.privera.core.quadratic.mulExact
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Точное действительное: конечная линейная комбинация `Σ cᵢ·√nᵢ·π^j` с рациональными
 * коэффициентами; базисные элементы — различные `(n, j)`, `n` свободны от квадратов,
 * `−2 ≤ j ≤ 3`.
 */
class Exact private constructor(val terms: Map<ExactBasis, Fraction>) : Comparable<Exact> {

    /**
     * This check relies on zero coefficients never being stored.
     */
    val isZero get() = terms.isEmpty()

    /** Рациональное значение, если выражение — рациональное число. */
    val rational: Fraction?
        get() = when {
            terms.isEmpty() -> Fraction.ZERO
            terms.size == 1 && terms.keys.single() == ONE_BASIS -> terms.values.single()
            else -> null
        }

    val hasPi: Boolean get() = terms.keys.any { it.j != 0 }
    val isMonomial: Boolean get() = terms.size == 1

    val approx: Double
        get() = terms.entries.sumOf { (b, q) -> q.toDouble() * sqrt(b.n.toDouble()) * kotlin.math.PI.pow(b.j) }

    operator fun plus(o: Exact): Exact {
        val out = terms.toMutableMap()
        for ((b, q) in o.terms) {
            // Removing a sum that reaches zero keeps isZero and equals correct; for example √2 +
            // (−√2) leaves an empty map.
            val s = (out[b] ?: Fraction.ZERO) + q
            if (s.isZero) out.remove(b) else out[b] = s
        }
        return Exact(out)
    }

    operator fun unaryMinus(): Exact = Exact(terms.mapValues { (_, q) -> -q })
    operator fun minus(o: Exact): Exact = this + -o
    operator fun times(q: Fraction): Exact =
        if (q.isZero) ZERO else Exact(terms.mapValues { (_, c) -> c * q })

    operator fun times(o: Exact): Exact {
        var acc = ZERO
        for ((b1, c1) in terms) {
            for ((b2, c2) in o.terms) {
                // √n1·√n2 = g·√(n1/g · n2/g), g = НОД(n1, n2)
                val g = gcd(b1.n, b2.n)
                // Example √6·√10: g = 2, so n = 3·5 = 15 and the coefficient is multiplied by 2,
                // giving 2√15; the π exponents simply add.
                val n = mulExact(b1.n / g, b2.n / g)
                // monomial throws if the summed π exponent leaves the −2..3 range, for example
                // π³·π.
                acc += monomial(c1 * c2 * Fraction.of(g), n, b1.j + b2.j)
            }
        }
        return acc
    }

    operator infix fun div(o: Exact): Exact {
        if (o.isZero) throw ArithmeticException("деление на ноль")
        if (!o.isMonomial) throw ArithmeticException("делитель — не одночлен")
        val (b, q) = o.terms.entries.single()
        // The inverse of q·√n·π^j is √n·π^(−j)/(q·n); dividing by 2√3 therefore multiplies by
        // √3/6.
        return this * monomial(Fraction.ONE / (q * Fraction.of(b.n)), b.n, -b.j)
    }

    /** Знак; если [approx] неотличимо от нуля относительно суммы модулей членов — исключение. */
    fun signum(): Int {
        if (isZero) return 0
        val v = approx
        val scale = terms.entries.sumOf { (b, q) ->
            abs(q.toDouble()) * sqrt(b.n.toDouble()) * kotlin.math.PI.pow(b.j)
        }
        // Sums whose terms cancel to within 1e-12 of their total magnitude raise an exception
        // rather than returning a sign that may be wrong.
        if (abs(v) <= 1e-12 * scale) throw ArithmeticException("знак не установить")
        return if (v < 0) -1 else 1
    }

    /**
     * Equal values give 0 because their difference is the empty map, while distinct values that
     * agree within the tolerance make this throw.
     */
    override fun compareTo(other: Exact): Int = (this - other).signum()
    override fun equals(other: Any?): Boolean = other is Exact && other.terms == terms
    override fun hashCode(): Int = terms.hashCode()
    override fun toString(): String = this.text()

    fun toReal(): RealValue {
        rational?.let { return RealValue.Rational(it) }
        if (!hasPi) {
            // The surd form applies only when every irrational term has the same radicand; an
            // absent rational part is passed as zero.
            val ns = terms.keys.filter { it.n != 1L }.map { it.n }.distinct()
            if (ns.size == 1) {
                val m = terms.keys.first { it.n != 1L }.n
                return surd(terms[ONE_BASIS] ?: Fraction.ZERO, terms.getValue(ExactBasis(m, 0)), m)
            }
        }
        return RealValue.Exact(this)            // π, смешанный вид — представитель, не нормализуем
    }

    companion object {
        val ZERO = Exact(emptyMap())
        val ONE = of(Fraction.ONE)
        val PI = monomial(Fraction.ONE, 1, 1)

        fun of(q: Fraction): Exact = if (q.isZero) ZERO else Exact(mapOf(ONE_BASIS to q))
        fun of(n: Long): Exact = of(Fraction.of(n))
        fun piTimes(q: Fraction): Exact = PI * q

        fun sqrtOf(q: Fraction): Exact {                  // √q, q ≥ 0, рационально
            if (q.negative) throw ArithmeticException("корень отрицательного")
            if (q.isZero) return ZERO
            // Example q = 3/8: √(3/8) = √24/8, and with 24 = 2²·6 this gives s = 2, m = 6, so the
            // result is (2/8)·√6.
            val s = Surd.of(mulExact(q.num, q.den))       // √(q.num·q.den) = s·√m
            return monomial(Fraction.of(s.s, q.den), s.m, 0)
        }

        fun of(x: RealValue): Exact? = when (x) {
            is RealValue.Rational -> of(x.value)
            is RealValue.Irrational -> of(Fraction.of(x.a, x.d)) +
                sqrtOf(Fraction.of(x.m)) * Fraction.of(x.b, x.d)
            is RealValue.Exact -> x.e
            else -> null
        }

        private fun monomial(q: Fraction, n: Long, j: Int): Exact {
            if (q.isZero) return ZERO
            // The limits are MIN_PI and MAX_PI, so every stored exponent stays inside the range
            // that termText can print.
            if (j !in MIN_PI..MAX_PI) throw ArithmeticException("степень π вне предела")
            return Exact(mapOf(ExactBasis(n, j) to q))
        }
    }
}
