@file:JvmName("ExactKt")

package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

internal val ONE_BASIS = ExactBasis(1, 0)
internal const val MIN_PI = -2
internal const val MAX_PI = 3

/** Значение многочлена в точной точке (схема Горнера). */
internal fun Polynomial.valueAt(e: Exact): Exact =
    coefficients.foldRight(Exact.ZERO) { c, acc -> acc * e + Exact.of(c) }

/** Текст одного члена без знака. */
private fun termText(q: Fraction, b: ExactBasis, fractions: Boolean): String {
    if (b.n == 1L && b.j == 0) {                          // рациональный член
        // The sign is dropped here because text() prepends the minus.
        val t = Fraction.of(kotlin.math.abs(q.num), q.den)
        return if (fractions) t.text() else t.short()
    }
    // With j limited to MIN_PI..MAX_PI, only |j| of 2 or 3 reaches the else branch.
    val pi = when (b.j) {
        0 -> ""
        1, -1 -> "π"
        else -> "π" + (if (kotlin.math.abs(b.j) == 2) "²" else "³")
    }
    val root = if (b.n == 1L) "" else "√${b.n}"
    val c = kotlin.math.abs(q.num)
    if (b.j >= 0) {
        // A coefficient of 1 is omitted only when a root or π follows it, so a bare 1 still
        // prints.
        val coefText = if (c == 1L && (root.isNotEmpty() || pi.isNotEmpty())) "" else c.toString()
        val top = coefText + root + pi
        return if (q.den == 1L) top else "$top/${q.den}"
    }
    // отрицательная степень π — знаменатель
    val top = if (c == 1L && root.isNotEmpty()) root else "$c$root"
    // q = 3/2, n = 1, j = −1 gives "3/(2π)", and q = 1, n = 2, j = −2 gives "√2/π²".
    return if (q.den == 1L) "$top/$pi" else "$top/(${q.den}$pi)"
}

internal fun Exact.text(fractions: Boolean = false): String {
    if (this.isZero) return "0"
    // По убыванию степени π, затем по убыванию n (6π + 2√3, а не 2√3 + 6π).
    var ordered = terms.entries.sortedWith(
        compareByDescending<Map.Entry<ExactBasis, Fraction>> { it.key.j }
            .thenByDescending { it.key.n },
    )
    // Из двух членов первым ставим положительный.
    if (ordered.size == 2 && ordered[0].value.negative && !ordered[1].value.negative) {
        // This swap happens only with exactly two terms, so −π + 3 prints as 3 − π.
        ordered = ordered.reversed()
    }
    val parts = ordered.map { (b, q) -> (if (q.negative) "−" else "") + termText(q, b, fractions) }
    return joinTerms(parts)
}
