package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.abs

private fun f(n: Long, d: Long = 1) = Fraction.of(n, d)

// Табличные значения радикалами для углов φ = m·π/12. Без плавающей точки — только Exact.

private val S2 = Exact.sqrtOf(f(2))
private val S3 = Exact.sqrtOf(f(3))
private val S6 = Exact.sqrtOf(f(6))

/** sin(m·π/12) для m = 0..6 (φ ∈ [0, π/2]). */
private val SIN12: List<Exact> = listOf(
    Exact.ZERO,
    (S6 - S2) * f(1, 4), // sin 15° = (√6−√2)/4
    Exact.of(f(1, 2)), // sin 30°
    S2 * f(1, 2), // sin 45° = √2/2
    S3 * f(1, 2), // sin 60° = √3/2
    (S6 + S2) * f(1, 4), // sin 75° = (√6+√2)/4
    Exact.ONE, // sin 90°
)

/** tg(m·π/12) для m = 0..5 (при m = 6 тангенс не определён). */
private val TG12: List<Exact> = listOf(
    Exact.ZERO, // 0
    Exact.of(2) - S3, // tg 15° = 2−√3
    S3 * f(1, 3), // tg 30° = √3/3
    Exact.ONE, // tg 45°
    S3, // tg 60°
    Exact.of(2) + S3, // tg 75° = 2+√3
)

/** sin(m·π/12) для любого целого m. */
fun sinTable(m: Int): Exact {
    // Brings any m, including negative m, into 0..23. For example, m = −1 gives 23, so the result
    // is −SIN12[1].
    val k = ((m % 24) + 24) % 24
    return when {
        k <= 6 -> SIN12[k]
        // Second quadrant mirrors the first: sin(π−θ) = sin θ, so k = 8 reads SIN12[4].
        k <= 12 -> SIN12[12 - k]
        // Третий и четвёртый квадранты: sin(π+θ) = −sin θ.
        k <= 18 -> -SIN12[k - 12]
        else -> -SIN12[24 - k]
    }
}

/** cos — смещение sin: cos(θ) = sin(θ + π/2), значит +6 двенадцатых. */
fun cosTable(m: Int): Exact = sinTable(m + 6)

/** tg(m·π/12). null — там, где tg не определён (m ≡ 6: φ = π/2). */
fun tgTable(m: Int): Exact? {
    // Tangent repeats every 12 twelfths. For example, k = 7 gives −TG12[5], because tg(π−θ) = −tg
    // θ.
    val k = ((m % 12) + 12) % 12
    if (k == 6) return null
    return if (k < 6) TG12[k] else -TG12[12 - k]
}

/** Число m, если e = m·π/12 с целым m (|m| ≤ 10000), иначе null. */
fun twelfths(e: Exact): Int? {
    if (e.isZero) return 0
    if (!e.isMonomial) return null
    val (basis, q) = e.terms.entries.single()
    // Only a single term on ExactBasis(1L, 1) qualifies. A coefficient of 1/4 gives m = 3.
    if (basis != ExactBasis(1L, 1)) return null
    val twelvths = q * Fraction.of(12)
    // The bound keeps the numerator well inside Int before `toInt`.
    if (!twelvths.isInteger || abs(twelvths.num) > 10_000) return null
    return twelvths.num.toInt()
}

/** Обратные табличные: первое m из диапазона, на котором значение совпадает, иначе null. */
fun arcsinTable(v: Exact): Int? = (-6..6).firstOrNull { sinTable(it) == v }

/**
 * Each range holds every table value exactly once, so `firstOrNull` returns the only match.
 */
fun arccosTable(v: Exact): Int? = (0..12).firstOrNull { cosTable(it) == v }

fun arctgTable(v: Exact): Int? = (-5..5).firstOrNull { tgTable(it) == v }
