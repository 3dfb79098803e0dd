package com.mitafen.privera.core.triangle

import com.mitafen.privera.core.calculus.Exact
import com.mitafen.privera.core.calculus.ExactBasis
import com.mitafen.privera.core.calculus.text
import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.approx
import com.mitafen.privera.core.quadratic.isqrt
import com.mitafen.privera.core.quadratic.lcm
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.sqrt

private val ONE = ExactBasis(1, 0)
private const val MAX_ROOTS = 2
private const val MAX_RADICAND = 1_000_000L
private const val MAX_TERM = 1_000_000_000L
private const val MAX_SURD = 1_000_000_000_000L

/**
 * Читаем ли `e`: не больше [MAX_ROOTS] корней, без `J`-части, с ограниченными подкоренными и
 * коэффициентами, и текст строится без [ArithmeticException].
 */
internal fun readable(e: Exact): Boolean {
    if (e.terms.keys.count { it != ONE } > MAX_ROOTS) return false
    if (!e.terms.all { (b, q) ->
            b.j == 0 && b.n <= MAX_RADICAND && abs(q.num) <= MAX_TERM && q.den <= MAX_TERM
        }) return false
    // The limits above do not rule out overflow inside lcm or times, so the text is built once as
    // a test.
    return try {
        textOf(e, false)
        true
    } catch (ex: ArithmeticException) {
        false
    }
}

/**
 * √`q`; слишком большое подкоренное даёт [ArithmeticException].
 */
internal fun rootOf(q: Fraction): Exact {
    // Compares num·den with MAX_SURD by dividing first, so the product is never formed and cannot
    // overflow Long.
    if (q.num > MAX_SURD / q.den) throw ArithmeticException("слишком большое подкоренное")
    return Exact.sqrtOf(q)
}

/**
 * Вещественный корень. Мелкие отрицательные значения (до `−1e-9`) — ошибки округления и
 * приравниваются к нулю.
 */
internal fun root(d: Double): Double = if (d < 0 && d > -1e-9) 0.0 else sqrt(d)

/**
 * Раскладывает `e` вида `a + b·√n` (ровно один корень, без `J`-части) на `(a, b, n)`; иначе `null`.
 */
private fun binomial(e: Exact): Triple<Fraction, Fraction, Long>? {
    val roots = e.terms.keys.filter { it != ONE }
    if (roots.size != 1 || roots[0].j != 0) return null
    val b = roots[0]
    return Triple(e.terms[ONE] ?: Fraction.ZERO, e.terms.getValue(b), b.n)
}

/**
 * Делит один точный вид на другой, рационализируя знаменатель сопряжёнными множителями.
 * Знаменатель с `J`-частью не обрабатывается — тогда `null`.
 */
internal fun divide(a: Exact, b: Exact): Exact? {
    if (b.isZero) throw ArithmeticException("деление на ноль")
    if (b.terms.keys.any { it.j != 0 }) return null
    var num = a
    var den = b
    while (!den.isMonomial) {
        val piece = den.terms.keys
            .map { it.n }
            .filter { it > 1L }
        val p = piece.minOf { smallestPrime(it) }
        // Сопряжённое: слагаемые, чьё подкоренное делится на `p`, меняют знак.
        val conjugate = den.terms.entries.fold(Exact.ZERO) { s, (basis, q) ->
            val t = Exact.sqrtOf(Fraction.of(basis.n)).times(q)
            // Multiplying by this conjugate clears the radicands that share the prime p. For
            // example, (1 + √2)(1 − √2) = −1, so the loop ends once the denominator is a single
            // term.
            if (basis.n % p == 0L) s.minus(t) else s.plus(t)
        }
        num = num.times(conjugate)
        den = den.times(conjugate)
    }
    return num.div(den)
}

/** Наименьший простой делитель `n`. */
private fun smallestPrime(n: Long): Long {
    var d = 2L
    while (d * d <= n) {
        if (n % d == 0L) return d
        d++
    }
    return n
}

/**
 * Корень из `A + B·√n`, если он раскладывается в `√x ± √y` с рациональными `x`, `y`; иначе `null`.
 */
internal fun denest(e: Exact): Exact? {
    val (A, B, n) = binomial(e) ?: return null
    // A must be positive: since t ≤ A, both (A ± t)/2 stay non-negative.
    if (A.negative || A.isZero) return null
    // Worked example for √(3 + 2√2): A = 3, B = 2, n = 2, u = 9 − 8 = 1, t = 1, x = √2, y = √1,
    // result √2 + 1.
    val u = A.times(A).minus(B.times(B).times(Fraction.of(n)))  // A² − B²·n
    if (u.negative) return null
    val t = rationalRoot(u) ?: return null
    val half = Fraction.of(1, 2)
    val x = rootOf(A.plus(t).times(half))
    val y = rootOf(A.minus(t).times(half))
    return if (B.negative) x.minus(y) else x.plus(y)  // √(A − B√n) = √x − √y
}

/** √q, но лишь когда она рациональна. */
private fun rationalRoot(q: Fraction): Fraction? {
    val sn = isqrt(q.num)
    val sd = isqrt(q.den)
    return if (sn * sn == q.num && sd * sd == q.den) Fraction.of(sn, sd) else null
}

/**
 * Приближённая запись числа. Малые по модулю ненулевые значения получают больше знаков
 * после запятой (не более 15), чтобы не округлиться до нуля.
 */
fun approxText(d: Double): String =
    if (d == 0.0 || abs(d) >= 0.005) approx(d)
    else approx(d, (ceil(-log10(abs(d))) + 1).toInt().coerceAtMost(15))

/**
 * Текст точного значения; у нескольких слагаемых общий знаменатель выносится: `(…)/d`.
 */
internal fun textOf(e: Exact, fractions: Boolean): String {
    if (e.terms.size <= 1) return e.text(fractions)
    // Terms 1/2 and (1/3)√2 give d = 6 and print as "(3 + 2√2)/6".
    val d = e.terms.values.fold(1L) { acc, q -> lcm(acc, q.den) }
    val term = sumText(if (d == 1L) e else e.times(Fraction.of(d)), fractions)
    return if (d == 1L) term else "($term)/$d"
}

/**
 * Сумма слагаемых через « + » и « − »: сначала положительные, внутри — по убыванию подкоренного.
 */
private fun sumText(e: Exact, fractions: Boolean): String {
    val terms = e.terms.entries
        .sortedWith(compareBy<Map.Entry<ExactBasis, Fraction>> { (_, q) -> q.negative }
            .thenByDescending { (b, _) -> b.n })
        .map { (b, q) -> Exact.sqrtOf(Fraction.of(b.n)).times(q).text(fractions) }
    return terms.drop(1).fold(terms.first()) { acc, t ->
        if (t.startsWith("−")) "$acc − ${t.drop(1)}" else "$acc + $t"
    }
}
