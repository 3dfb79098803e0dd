package com.mitafen.privera.core.progression

import com.mitafen.privera.core.credit.Num
import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.gcd
import com.mitafen.privera.core.quadratic.isqrt
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.quadratic.mulExact
import kotlin.math.sqrt

/**
 * Уравнение a·n² + b·n + c = 0 относительно n. Дробные коэффициенты приводятся к целым,
 * сокращаются на общий делитель, a делается неотрицательным. [discriminant] = b² − 4ac.
 */
class NQuadratic(qa: Fraction, qb: Fraction, qc: Fraction) {
    val a: Long
    val b: Long
    val c: Long
    val discriminant: Long

    init {
        // The common denominator clears fractions. For example, 1/2, −15/2, 25 gives l = 2 and the
        // integers 1, −15, 50.
        val l = lcm(lcm(qa.den, qb.den), qc.den)
        var aa = mulExact(qa.num, l / qa.den)
        var bb = mulExact(qb.num, l / qb.den)
        var cc = mulExact(qc.num, l / qc.den)
        // If all coefficients are zero, gcd is 0, so it is coerced to 1 to avoid dividing by zero.
        val g = gcd(gcd(aa, bb), cc).coerceAtLeast(1L)
        aa /= g
        bb /= g
        cc /= g
        // Flipping all three signs keeps both the roots and b² − 4ac unchanged.
        if (aa < 0) {
            aa = -aa
            bb = -bb
            cc = -cc
        }
        a = aa
        b = bb
        c = cc
        val bb1 = mulExact(b, b)
        val ac4 = mulExact(mulExact(4, a), c)
        // b² − 4ac не должно выйти за пределы Long
        if ((ac4 > 0L && bb1 < Long.MIN_VALUE + ac4) || (ac4 < 0L && bb1 > Long.MAX_VALUE + ac4)) {
            throw ArithmeticException("переполнение")
        }
        discriminant = bb1 - ac4
    }

    /** Приведённое уравнение, напр. "n^{2} − 15n + 50 = 0". */
    fun equation(): String {
        val sb = StringBuilder()
        sb.append(if (a == 1L) "" else Num.format(a, 0)).append("n^{2}")
        if (b != 0L) {
            // The sign goes in the separator and the magnitude follows it, giving " − 15n" rather
            // than " + -15n".
            sb.append(if (b < 0) " − " else " + ")
                .append(if (kotlin.math.abs(b) == 1L) "" else Num.format(kotlin.math.abs(b), 0))
                .append("n")
        }
        if (c != 0L) {
            sb.append(if (c < 0) " − " else " + ").append(Num.format(kotlin.math.abs(c), 0))
        }
        return "$sb = 0"
    }

    /** Дискриминант по шагам: "D = b^{2} − 4 · a · c = D"; множитель a опускается, если он равен 1. */
    fun discriminantLine(): String {
        // A negative b is bracketed so that the square covers its sign too.
        val bText = if (b < 0) "(${Num.format(b, 0)})" else Num.format(b, 0)
        val ac = StringBuilder("4").apply {
            if (a != 1L) append(" · ").append(Num.format(a, 0))
            append(" · ").append(if (c < 0) "(${Num.format(c, 0)})" else Num.format(c, 0))
        }
        return "D = $bText^{2} − $ac = ${Num.format(discriminant, 0)}"
    }

    /** Точные корни-дроби; null = D не точный квадрат (иррационально). distinct — равные корни один раз. */
    fun exactRoots(): List<Fraction>? {
        // A negative D yields an empty list, whereas null means the roots are irrational.
        if (discriminant < 0) return emptyList()
        val r = isqrt(discriminant)
        if (r * r != discriminant) return null
        val roots = listOf(
            Fraction.of(-b + r, 2 * a),
            Fraction.of(-b - r, 2 * a),
        )
        return roots.distinct()
    }

    /**
     * These are floating-point roots. When D = 0 both values coincide and distinct keeps one.
     */
    fun approxRoots(): List<Double> {
        if (discriminant < 0) return emptyList()
        val s = sqrt(discriminant.toDouble())
        val ds = listOf(
            (-b + s) / (2.0 * a),
            (-b - s) / (2.0 * a),
        )
        return ds.distinct()
    }

    /** √D как текст: целым, если D — точный квадрат ("√144" → "12"), символом √ — иначе. */
    val sqrtText: String
        get() {
            val r = isqrt(discriminant)
            return if (r * r == discriminant) Num.format(r, 0) else "√${Num.format(discriminant, 0)}"
        }

    /** Строка корней по шагам: "n = (15 ± 5)/2" для 1·n² − 15n + 50 = 0. */
    fun rootsLine(): String {
        // When b = 0 the −b term is dropped, so the numerator starts directly with ±.
        val minusB = if (b == 0L) "" else Num.format(-b, 0)
        val top = if (minusB.isEmpty()) "±${sqrtText}" else "$minusB ± $sqrtText"
        return if (2 * a == 1L) "n = $top" else "n = ($top)/${Num.format(2 * a, 0)}"
    }
}
