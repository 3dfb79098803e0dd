package com.mitafen.privera.core.fractions

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.gcd

// -----------------------------------------------------------------------------
//  Shared helpers: turning exact rationals into the tokens the sheet renders.
// -----------------------------------------------------------------------------

/** Stacked tokens for an exact [Fraction]: a fraction, or the integer if it is whole. */
fun Fraction.toks(): List<Tok> =
    if (isInteger) listOf(Tok.Txt(num.toString())) else listOf(Tok.Frac(num.toString(), den.toString()))

/**
 * Mixed-style tokens for an exact [Fraction], the way a textbook shows an answer:
 * an improper fraction shows its whole part (169/4 as 42¼), a proper one just
 * the fraction, a whole number as itself.
 */
fun Fraction.mixedToks(): List<Tok> = when {
    isInteger -> listOf(Tok.Txt(num.toString()))
    // Only a numerator above the denominator gets a whole part: 169/4 gives 42, remainder 1, over
    // 4.
    num > den -> listOf(Tok.Mix((num / den).toString(), (num % den).toString(), den.toString()))
    else -> listOf(Tok.Frac(num.toString(), den.toString()))
}

fun t(text: String): Tok.Txt = Tok.Txt(text)

/** Prepend this token to a token run. */
infix operator fun Tok.plus(other: List<Tok>): List<Tok> = listOf(this) + other

/** Follow this token with another. */
infix operator fun Tok.plus(other: Tok): List<Tok> = listOf(this, other)

/** Greatest common divisor of [a] and [b]. */
fun gcdOf(a: Long, b: Long): Long = gcd(a, b)
