package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.addExact
import com.mitafen.privera.core.quadratic.gcd
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.quadratic.mulExact

/** Найбільший спільний дільник (зведений); якщо обидва многочлени нульові, дільник — константа 1. */
fun commonDivisor(a: Polynomial, b: Polynomial): Polynomial {
    // Ненульова константа ділить будь-що — спільний дільник 1.
    if ((!a.isZero() && a.isConstant()) || (!b.isZero() && b.isConstant())) return Polynomial.constant(Fraction.ONE)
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
    if (p.isZero()) return emptyList()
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
