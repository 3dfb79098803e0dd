package com.mitafen.privera.core.stats

import com.mitafen.privera.core.credit.Num
import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.mulExact
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

/** The exact decimal of a fraction with at most 4 places, or null if it has none. */
fun dec(f: Fraction): String? {
    var d = f.den; var twos = 0; var fives = 0
    while (d % 2 == 0L) { d /= 2; twos++ }
    while (d % 5 == 0L) { d /= 5; fives++ }
    // A denominator of 2^a·5^b terminates after max(a, b) places: 8 = 2³ gives 3/8 = 0.375.
    val places = max(twos, fives)
    if (d != 1L || places > 4) return null
    var scale = 1L
    repeat(places) { scale = mulExact(scale, 10) }
    // scale / den is exact because den divides 10^places: 3/8 becomes 375 with 3 places.
    return Num.format(mulExact(f.num, scale / f.den), places)
}

/** A fraction rendered as decimal when it fits, otherwise with the ≈ mark. */
fun show(f: Fraction): String = dec(f) ?: "≈ ${approx(f.toDouble())}"

/** The exact decimal, or else the fraction followed by its approximation. */
fun full(f: Fraction): String =
    dec(f) ?: "${if (f.negative) "−" else ""}${Num.format(abs(f.num), 0)}/${Num.format(f.den, 0)} ≈ ${approx(f.toDouble())}"

/** The same as [show], but parenthesized in the negative case. */
fun par(f: Fraction): String = if (f.negative) "(${show(f)})" else show(f)

/** A decimal for display, rounded to 2 places, with trailing zeros trimmed. */
fun approx(value: Double): String {
    val n = (value * 100).roundToLong()
    var r = n; var places = 2
    // Trailing zeros are dropped: 2.50 gives n = 250, then 25 with 1 place, shown as 2.5.
    while (places > 0 && r % 10 == 0L) { r /= 10; places-- }
    return Num.format(r, places)
}

/** The Russian plural form for [n]: 1 лист, 2 листа, 5 листов. */
fun plural(n: Long, one: String, few: String, many: String): String {
    val m100 = n % 100; val m10 = n % 10
    return when {
        // 11–14 take the many form despite ending in 1–4: 12 листов, 111 листов.
        m100 in 11..14 -> many
        m10 == 1L -> one
        m10 in 2..4 -> few
        else -> many
    }
}
