package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt
import com.mitafen.privera.core.quadratic.Surd
import com.mitafen.privera.core.quadratic.approx
import com.mitafen.privera.core.quadratic.gcd
import com.mitafen.privera.core.quadratic.isqrt
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.quadratic.mulExact
import com.mitafen.privera.core.quadratic.signed

/** A real number in one of several exact or approximate forms, each with a floating-point approximation. */
sealed interface RealValue {
    val approx: Double

    data class Rational(val value: Fraction) : RealValue {
        /**
         * Recomputed on every read, because this is a getter rather than a stored field.
         */
        override val approx get() = value.toDouble()
    }

    /** The value (a + b * sqrt(m)) / d. */
    data class Irrational(
        val a: Long, val b: Long, val m: Long, val d: Long,
    ) : RealValue {
        /**
         * Evaluated in Double, so a zero d gives an infinity or NaN instead of throwing.
         */
        override val approx get() = (a + b * sqrt(m.toDouble())) / d
    }

    data class Approximate(override val approx: Double) : RealValue

    /** The value (e^k - b) / a. */
    data class Euler(val k: Fraction, val a: Fraction, val b: Fraction) : RealValue {
        override val approx get() = (exp(k.toDouble()) - b.toDouble()) / a.toDouble()
    }

    data class Closed(val text: String, override val approx: Double) : RealValue

    data class Exact(val e: com.mitafen.privera.core.calculus.Exact) : RealValue {
        override val approx get() = e.approx
    }

    data class Ln(val t: RealValue) : RealValue {
        /**
         * Yields NaN when t.approx is negative and negative infinity when it is zero.
         */
        override val approx get() = ln(t.approx)
    }
}

/** Нижняя граница модуля, ниже которой значащие цифры не выводятся. */
private const val MIN_SIGNIFICANT = 1e-11

/** Модуль, начиная с которого приближение не записывается. */
private const val MAX_APPROX = 1e15

// ───────────────────────── арифметика над RealValue ───────────────────────

/**
 * ln в точке: ln 1 = 0 точно; для рационального или квадратичного
 * аргумента — символьный Ln(t), для остальных — приближение.
 */
fun lnPoint(t: RealValue): RealValue {
    // ln 1 is the only argument folded to an exact zero. Every other rational or quadratic
    // argument stays symbolic, so exactness is kept.
    if (t is RealValue.Rational && t.value == Fraction.ONE) return RealValue.Rational(Fraction.ZERO)
    return if (t is RealValue.Rational || t is RealValue.Irrational) RealValue.Ln(t)
    else RealValue.Approximate(kotlin.math.ln(t.approx))
}

/**
 * Everything except Approximate counts as exact, including Ln, Euler and Closed. The relation sign
 * depends on this.
 */
fun RealValue.isExact(): Boolean = this !is RealValue.Approximate

/** Знак соотношения: «=» для точных форм, «≈» для приближённых. */
fun RealValue.relation(): String = if (isExact()) "=" else "≈"

/**
 * u + v√n с вынесением полного квадрата из-под корня; если корень
 * извлекается нацело или v = 0 — рациональное число.
 */
fun surd(u: Fraction, v: Fraction, n: Long): RealValue {
    val s = Surd.of(n)
    if (v.isZero || s.m == 0L) return RealValue.Rational(u)
    // The square factor pulled out of the root joins the coefficient. With u = 1/2 and rootCoef = 2/3,
    // den is 6, a is 3, b is 4 and d is 6, giving (3 + 4√m)/6.
    val rootCoef = v.times(Fraction.of(s.s))
    if (s.m == 1L) return RealValue.Rational(u + rootCoef)
    val den = lcm(u.den, rootCoef.den)
    val a = mulExact(u.num, den / u.den)
    val b = mulExact(rootCoef.num, den / rootCoef.den)
    val d = den
    // Dividing by the common gcd keeps a, b and d in lowest terms, so equal values get equal
    // fields.
    val g = gcd(gcd(a, b), d)
    return RealValue.Irrational(a / g, b / g, s.m, d / g)
}

/** Приближённая запись с двумя знаками после запятой. */
fun approxText(value: Double): String {
    val a = kotlin.math.abs(value)
    // The a <= MAX_VALUE test is false for NaN and infinity, so those throw along with huge
    // values.
    if (a <= Double.MAX_VALUE && a < MAX_APPROX) return approx(value, 2)
    throw ArithmeticException("число не записать")
}

/** Приближение конечно, невелико и не округляется до нуля. */
fun readable(value: Double): Boolean {
    val a = kotlin.math.abs(value)
    // The 1e6 bound stays under MAX_APPROX, so approxText below never throws here.
    if (!(a <= Double.MAX_VALUE && a < 1e6)) return false
    val text = approxText(value)
    // Rounding can give zero with a minus sign (U+2212), and that also counts as unreadable.
    return text != "0" && text != "\u22120"
}

/** Две значащие цифры числа с модулем меньше 1; иначе null. */
fun significant(value: Double): String? {
    val a = kotlin.math.abs(value)
    // The first test rejects NaN and infinity.
    if (!(a <= Double.MAX_VALUE) || a < MIN_SIGNIFICANT || a >= 1.0) return null
    val exponent = -kotlin.math.floor(kotlin.math.log10(a)).toInt()   // 0.0583 → 2
    // For 0.5, floor(log10) is −1, so exponent is 1 and approx uses 2 digits, giving 0.50.
    return approx(value, exponent + 1)                                // две значащие цифры
}

/** Точное число → каноническая запись без потери информации. */
fun RealValue.text(): String = when (this) {
    is RealValue.Rational -> value.short()
    is RealValue.Approximate -> approxText(approx)
    is RealValue.Irrational -> {
        // A coefficient of ±1 is not written before the root.
        val surd = "${if (kotlin.math.abs(b) == 1L) "" else kotlin.math.abs(b)}√$m"
        val head = when {
            a == 0L -> (if (b < 0) "−" else "") + surd
            else -> signed(a) + (if (b < 0) " − " else " + ") + surd
        }
        when {
            d == 1L -> head
            a == 0L -> "$head/$d"
            else -> "($head)/$d"
        }
    }
    is RealValue.Closed -> text
    is RealValue.Exact -> e.text()
    is RealValue.Ln -> {
        val a = t
        if (a is RealValue.Rational && a.value.isInteger) "ln ${a.value.num}"
        else "ln(" + (if (a is RealValue.Rational) a.value.text() else a.text()) + ")"
    }
    is RealValue.Euler -> eulerText(k, a, b)
}

// ───────────────────────────── многочлен @ число ─────────────────────────────

/** Значение многочлена в точке (схема Горнера); точное для точных аргументов, иначе приближение. */
fun Polynomial.valueAt(x: RealValue): RealValue = when (x) {
    is RealValue.Rational -> RealValue.Rational(valueAt(x.value))
    is RealValue.Exact -> valueAt(x.e).toReal()
    is RealValue.Approximate, is RealValue.Euler, is RealValue.Closed, is RealValue.Ln -> RealValue.Approximate(valueAt(x.approx))
    is RealValue.Irrational -> {
        val u0 = Fraction.of(x.a, x.d); val v0 = Fraction.of(x.b, x.d); val m = Fraction.of(x.m)
        // текущее значение u + v√m, аргумент x = u0 + v0√m; схема Горнера по перевёрнутому списку коэффициентов.
        var u = Fraction.ZERO
        var v = Fraction.ZERO
        // Each step multiplies u + v√m by u0 + v0√m, adds c, and uses the old u and v for both new
        // parts.
        for (c in coefficients.asReversed()) {
            val nu = u * u0 + v * v0 * m + c
            val nv = u * v0 + v * u0
            u = nu
            v = nv
        }
        surd(u, v, x.m)
    }
}

// ─────────────────────────────── дробь @ число ───────────────────────────────

/**
 * Значение рациональной функции в точке. Многочлен — без деления.
 */
fun RationalFunction.valueAt(x: RealValue): RealValue {
    val n = num.valueAt(x)
    return if (isPolynomial) n else quotient(n, den.valueAt(x))
}

/** n/d в вещественном секторе: точно, если хватает данных и точное деление удаётся. */
private fun quotient(n: RealValue, d: RealValue): RealValue {
    if (n is RealValue.Exact || d is RealValue.Exact) {
        val ne = Exact.of(n)
        val de = Exact.of(d)
        return if (ne != null && de != null) {
            try {
                ne.div(de).toReal()
            } catch (ignore: ArithmeticException) {
                RealValue.Approximate(n.approx / d.approx) // точное деление не удалось
            }
        } else RealValue.Approximate(n.approx / d.approx) // Exact не вместил аргумент
    }
    // Any operand that is neither rational nor quadratic makes the whole quotient approximate.
    if ((n !is RealValue.Rational && n !is RealValue.Irrational) ||
        (d !is RealValue.Rational && d !is RealValue.Irrational))
        return RealValue.Approximate(n.approx / d.approx)

    if (n is RealValue.Rational && d is RealValue.Rational)
        return RealValue.Rational(n.value / d.value)

    // n/d = n·conj(d)/N(d): знаменатель N(d)=c²−e²m рационален.
    val m = (n as? RealValue.Irrational)?.m ?: (d as RealValue.Irrational).m
    val (a, b) = parts(n)
    val (c, e) = parts(d)
    val mf = Fraction.of(m)
    // For 1/(1 + √2), norm is 1 − 2 = −1 and the result is −1 + √2.
    val norm = c * c - e * e * mf
    return surd(
        (a * c - b * e * mf) / norm,
        (b * c - a * e) / norm,
        m,
    )
}

private fun parts(r: RealValue): Pair<Fraction, Fraction> = when (r) {
    is RealValue.Rational -> r.value to Fraction.ZERO
    is RealValue.Irrational -> Fraction.of(r.a, r.d) to Fraction.of(r.b, r.d)
    is RealValue.Approximate, is RealValue.Euler, is RealValue.Closed, is RealValue.Ln ->
        error("число с e или приближённое в точной арифметике")
    is RealValue.Exact -> error("число с e или приближённое в точной арифметике")
}

/** √q в ℚ, если q — полный квадрат (для денестинга). */
private fun exactSqrt(q: Fraction): Fraction? {
    if (q.negative) return null
    val num = isqrt(q.num)
    val den = isqrt(q.den)
    // Both numerator and denominator must be exact squares, otherwise there is no rational root.
    if (num * num != q.num || den * den != q.den) return null
    return Fraction.of(num, den)
}

/**
 * √x. Для рационального — точный корень с вынесением множителя (отрицательное
 * даёт NaN); для p + q√m — денестинг, если он возможен; иначе приближение.
 */
fun sqrtOf(x: RealValue): RealValue = when (x) {
    is RealValue.Rational -> if (x.value.negative)
        RealValue.Approximate(Double.NaN)                                // корень из отрицательного — NaN
    else surd(Fraction.ZERO, Fraction.of(1, x.value.den), mulExact(x.value.num, x.value.den))
    is RealValue.Irrational -> denested(x) ?: RealValue.Approximate(kotlin.math.sqrt(x.approx))
    is RealValue.Approximate, is RealValue.Euler, is RealValue.Closed, is RealValue.Exact, is RealValue.Ln -> RealValue.Approximate(kotlin.math.sqrt(x.approx))
}

/** √(p+q√m) = √((p+√(p²−mq²))/2) ± √((p−√(p²−mq²))/2): денестинг одним уровнем. */
private fun denested(x: RealValue.Irrational): RealValue? {
    if (x.approx < 0) return null                                        // корень из отрицательного не денестится
    val (p, q) = parts(x)
    val m = Fraction.of(x.m)
    // Denesting needs p² − mq² to be a rational square.
    val inner = exactSqrt(p * p - m * q * q) ?: return null
    val half = Fraction.of(1, 2)
    // For √(3 + 2√2), inner is 1. The half 2 has no rational root and is skipped, while 1 gives s
    // = 1 and r = 1, so the result is 1 + √2.
    for (t in arrayOf((p + inner) * half, (p - inner) * half)) {
        val s = exactSqrt(t) ?: continue
        // A zero s is skipped because r divides by it.
        if (s.isZero) continue
        // (s + r√m)² has the √m coefficient 2sr, which must equal q.
        val r = q / (s * Fraction.of(2))
        val root = surd(s, r, x.m)
        // The non-negative sign is chosen as the principal root.
        return if (root.approx < 0) surd(-s, -r, x.m) else root
    }
    return null
}

/** Произведение: точное в одном поле ℚ(√m), иначе приближение. */
operator fun RealValue.times(o: RealValue): RealValue {
    val exact = (this is RealValue.Rational || this is RealValue.Irrational) &&
        (o is RealValue.Rational || o is RealValue.Irrational)
    if (!exact) return RealValue.Approximate(approx * o.approx)
    val m2 = (this as? RealValue.Irrational)?.m
    val m3 = (o as? RealValue.Irrational)?.m
    // Exact products stay within one field ℚ(√m).
    if (m2 != null && m3 != null && m2 != m3)                       // разные поля — приближаем
        return RealValue.Approximate(approx * o.approx)
    val m = m2 ?: m3                                                // оба рациональные — точное произведение
        ?: return RealValue.Rational((this as RealValue.Rational).value * (o as RealValue.Rational).value)
    val (a, b) = parts(this)
    val (c, e) = parts(o)
    val mf = Fraction.of(m)
    // (a + b√m)(c + e√m) = ac + bem + (ae + bc)√m.
    return surd(a * c + b * e * mf, a * e + b * c, m)
}

/** Прибавление рационального числа. */
operator fun RealValue.plus(c: Fraction): RealValue = when (this) {
    is RealValue.Rational -> RealValue.Rational(value + c)
    is RealValue.Irrational -> parts(this).let { (a, b) -> surd(a + c, b, m) }
    is RealValue.Approximate, is RealValue.Euler, is RealValue.Closed, is RealValue.Ln -> RealValue.Approximate(approx + c.toDouble())
    is RealValue.Exact -> (e + Exact.of(c)).toReal()
}
