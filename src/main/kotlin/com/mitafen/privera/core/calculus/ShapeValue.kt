/*
 * Evaluates Shape expressions at a point, either as a Double or as a RealValue that is exact where
 * it can be: a rational, a point (e^k − b)/a, or closed-form text paired with a decimal
 * approximation. positivePower, ePower, expTerm, lnTerm and joinTerms build the text for powers of
 * e, logarithms and signed sums, using the Unicode minus. The exact evaluators (expAt, logAt,
 * eulerAt, expTAt) group coefficients by exponent of e or by log argument, then render them
 * through joinTerms. When a power has no text, they fall back to RealValue.Approximate from the
 * Double valueAt.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.signed
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Значение рационального выражения в рациональной точке. */
fun RationalFunction.at(x: Fraction): Fraction =
    num.valueAt(x) / den.valueAt(x)

/** `e^(q)` как текст для положительного показателя, null — нет записи. */
private fun positivePower(q: Fraction): String? = when {
    // Only these exponents and integers above 3 have text; for example, 5/2 gives null, which
    // sends callers to approximations.
    q == Fraction.of(1L) -> "e"
    q == Fraction.of(2L) -> "e²"
    q == Fraction.of(3L) -> "e³"
    q == Fraction.of(1L, 2L) -> "√e"
    q == Fraction.of(3L, 2L) -> "e√e"
    q.isInteger && q.num > 3 -> "e^{${q.num}}"
    else -> null
}

/** `e^(k)` как текст: `e²`, `1/e`, `e√e`, `1/(e√e)`… null — нет записи. */
fun ePower(k: Fraction): String? = when {
    // A negative exponent reuses the positive text as a reciprocal, and "e√e" is wrapped because
    // "1/e√e" would read as (1/e)·√e.
    !k.negative -> positivePower(k)
    else -> positivePower(-k)?.let { p ->
        if (p == "e√e") "1/(e√e)" else "1/$p"
    }
}

/**
 * Точка, в которой `u(x) = a·x + b` равно `e^k`: точная, если `a` целое
 * и у `e^k` есть запись, иначе приближение.
 */
fun eulerPoint(k: Fraction, u: Polynomial): RealValue {
    val a = u.coefficient(1)
    val b = u.coefficient(0)
    // e^0 = 1, so the point is (1 − b)/a; for example, u = 2x + 3 gives −1.
    if (k.isZero) return RealValue.Rational((Fraction.ONE - b) / a)
    // eulerText writes |a.num| as the divisor, which is the whole of a only when a is an integer.
    return if (a.isInteger && ePower(k) != null) RealValue.Euler(k, a, b)
    else RealValue.Approximate((exp(k.toDouble()) - b.toDouble()) / a.toDouble())
}

/** Точка `(e^k − b)/a` как текст: `(e − 3)/2`, `1/(e√e)`, `−e/2`… */
fun eulerText(k: Fraction, a: Fraction, b: Fraction): String {
    // eulerPoint builds Euler only when ePower is non-null; otherwise checkNotNull throws
    // IllegalStateException.
    val e = checkNotNull(ePower(k)) { "нет записи e^$k" }
    // при b = 0 и отрицательном k точка равна e^k/a
    if (b.isZero && k.negative)
        // (e^k)/a is written as (1/a)·e^k; for example, k = −1, a = 2 gives "1/(2e)".
        return checkNotNull(expTerm(Fraction.ONE / a, k)) { "нет записи e^$k" }
    // For a < 0 the sign moves into the numerator: (e^k − b)/a = (b − e^k)/|a|, so a = −2, b = 3,
    // k = 1 gives "(3 − e)/2".
    val n = if (!a.negative) -b else b
    val num = if (!a.negative)
        when { n.isZero -> e; n.negative -> "$e − ${(-n).short()}"; else -> "$e + ${n.short()}" }
    else
        if (n.isZero) "−$e" else "${n.short()} − $e"
    val den = abs(a.num)
    if (den == 1L) return num
    // Parentheses are added when the numerator has a space or slash: "e − 3" becomes "(e − 3)/2",
    // while "e²" and "−e" become "e²/2" and "−e/2".
    return (if (' ' in num || '/' in num) "($num)" else num) + "/$den"
}

/** `c·e^(q)` как текст: `2e²`, `−e/2`, `1/(e√e)`…; null — нет записи. */
fun expTerm(c: Fraction, q: Fraction): String? {
    // e^0 = 1, so only the coefficient remains.
    if (q.isZero) return c.short()
    val p = positivePower(if (q.negative) -q else q) ?: return null
    val sign = if (c.negative) "−" else ""
    val n = abs(c.num)
    val d = c.den
    if (!q.negative) {
        // A coefficient of 1 is omitted, and the denominator goes after the power: c = 3/2, q = 2
        // gives "3e²/2".
        val coeff = if (n == 1L) "" else "$n"
        val over = if (d == 1L) "" else "/$d"
        return "$sign$coeff$p$over"
    }
    // отрицательный показатель: n/(d·e^|q|)
    val under = if (d == 1L) p else "$d$p"
    // Parentheses appear when d ≠ 1 or the power is e√e: c = −3, q = −1/2 gives "−3/√e", and c =
    // 1, q = −3/2 gives "1/(e√e)".
    val ex = if (d == 1L && p != "e√e") "$sign$n/$under"
             else "$sign$n/($under)"
    return ex
}

/** Сумма слагаемых текстом: `e² − x/2 + 1`. */
fun joinTerms(parts: List<String>): String =
    parts.foldIndexed("") { i, acc, t ->
        when {
            i == 0 -> t
            // The first term keeps its own sign, and later terms starting with "−" become
            // subtraction: ["e²", "−x/2", "1"] gives "e² − x/2 + 1".
            t.startsWith("−") -> "$acc − ${t.substring(1)}"
            else -> "$acc + $t"
        }
    }

/**
 * Renders c·ln a: an integer argument takes no parentheses, a fractional one does, and a
 * non-integer coefficient is wrapped with its sign outside.
 */
private fun lnTerm(c: Fraction, a: Fraction): String {
    val ln = if (a.isInteger) "ln ${a.num}" else "ln(${a.text()})"
    return when {
        c == Fraction.ONE -> ln
        c == -Fraction.ONE -> "−$ln"
        c.isInteger -> "${signed(c.num)}$ln"
        else -> "${if (c.negative) "−" else ""}(${(abs(c.num) to c.den).let { Fraction.of(it.first, it.second) }.text()})$ln"
    }
}

/**
 * Значение `r + Σ c·ln a`: рациональное, если все коэффициенты нулевые,
 * иначе замкнутая форма с десятичным приближением.
 */
fun logValue(rational: Fraction, terms: List<Pair<Fraction, Fraction>>): RealValue {
    // Terms whose coefficient is zero are dropped, and if none remain the value is exactly
    // rational; ln 1 is not dropped here, since mergedLogs handles that.
    val kept = terms.filter { !it.first.isZero }
    if (kept.isEmpty()) return RealValue.Rational(rational)
    val parts = buildList {
        if (!rational.isZero) add(rational.short())
        addAll(kept.map { (c, a) -> lnTerm(c, a) })
    }
    // The approximation is summed from the same kept terms in Double.
    val approx = rational.toDouble() + kept.sumOf { (c, a) -> c.toDouble() * ln(a.toDouble()) }
    return RealValue.Closed(joinTerms(parts), approx)
}

/** Вещественное значение фигуры в точке x. */
fun Shape.valueAt(x: Double): Double = when (this) {
    is Shape.Log -> {
        // The r1·ln u term is added only when r1 is set, and u!! assumes u is non-null whenever r1
        // is.
        r0.valueAt(x) +
            logs.sumOf { t ->
                val v = t.p.valueAt(x)
                // With absolute set, this takes ln|v|; otherwise a negative v gives NaN.
                t.c.toDouble() * ln(if (t.absolute) abs(v) else v)
            } +
            r1?.let { it.valueAt(x) * ln(u!!.valueAt(x)) }.let { it ?: 0.0 }
    }
    is Shape.Radical ->
        c.toDouble() + r.valueAt(x) * sqrt(u.valueAt(x))
    is Shape.LogA -> c.toDouble() + k.toDouble() * ln(p.valueAt(x)) / ln(a.toDouble())
    is Shape.PowA -> c.toDouble() + k.toDouble() * a.toDouble().pow(p.valueAt(x))
    is Shape.HalfPower -> if (x < 0) Double.NaN else f.valueAt(sqrt(x))
    is Shape.ExpT -> f.valueAt(exp(x))
    is Shape.Trig ->
        p0.approx + p1.approx * x + a.valueAt(x) * sin(x) + b.valueAt(x) * cos(x) +
            c.toDouble() * tan(x) + d.toDouble() / (cos(x) * cos(x))
    is Shape.Rational -> fn.valueAt(x)
    is Shape.Exp -> r.valueAt(x) * exp(g.valueAt(x)) + c.toDouble()
    is Shape.Scaled ->
        r.valueAt(x) * ln(a.toDouble()).pow(j) * (p?.let { a.toDouble().pow(it.valueAt(x)) } ?: 1.0)
}

/**
 * Точное значение фигуры в точке, где его удаётся найти: рациональное
 * или замкнутая форма. Иначе приближение.
 */
fun Shape.valueAt(x: RealValue): RealValue = when (this) {
    is Shape.Rational -> fn.valueAt(x)
    is Shape.PowA ->
        if (x is RealValue.Rational) at(x.value) else RealValue.Approximate(valueAt(x.approx))
    is Shape.LogA ->
        if (x is RealValue.Rational) at(x.value) else RealValue.Approximate(valueAt(x.approx))
    is Shape.HalfPower -> f.valueAt(sqrtOf(x))
    is Shape.Radical -> r.valueAt(x).times(sqrtOf(u.valueAt(x))).plus(c)
    is Shape.ExpT -> when (x) {
        is RealValue.Ln -> f.valueAt(x.t)
        is RealValue.Rational -> expTAt(x.value)
        else -> RealValue.Approximate(valueAt(x.approx))
    }
    is Shape.Exp ->
        if (x is RealValue.Rational) expAt(x.value) else RealValue.Approximate(valueAt(x.approx))
    // точно известен только нулевой множитель
    is Shape.Scaled ->
        r.valueAt(x).let {
            // A zero factor makes the whole product exactly zero; any other factor yields an
            // approximation.
            if (it is RealValue.Rational && it.value.isZero) it
            else RealValue.Approximate(valueAt(x.approx))
        }
    is Shape.Trig -> {
        // The exact path runs only when Exact.of accepts x and twelfths gives an index for the
        // tables; otherwise the result is approximate.
        val e = Exact.of(x)
        val k = e?.let { twelfths(it) }
        if (e == null || k == null) RealValue.Approximate(valueAt(x.approx))
        else (p0 + p1 * e + a.valueAt(e) * sinTable(k) + b.valueAt(e) * cosTable(k))
            .let { v ->
                if (c.isZero && d.isZero) v
                else {
                    // sec² = 1 + tg²
                    val tg = tgTable(k) ?: throw ArithmeticException("x = π/2 + πk вне D(f)")
                    // The tan and sec² terms share one tgTable value, and a null value means the
                    // tangent is undefined, so this throws.
                    v + tg * c + (Exact.ONE + tg * tg) * d
                }
            }.toReal()
    }
    is Shape.Log -> when (x) {
        is RealValue.Rational -> logAt(x.value)
        is RealValue.Euler -> eulerAt(x) ?: RealValue.Approximate(valueAt(x.approx))
        else -> RealValue.Approximate(valueAt(x.approx))
    }
}

/** `r·e^(g) + c` в рациональной точке. */
private fun Shape.Exp.expAt(x: Fraction): RealValue {
    // A zero coefficient yields exactly c whatever the exponent, and a zero exponent yields coef +
    // c.
    val coef = r.at(x)
    val q = g.valueAt(x)
    if (coef.isZero) return RealValue.Rational(c)
    if (q.isZero) return RealValue.Rational(coef + c)
    // If the power of e has no text, the result is the Double approximation.
    val term = expTerm(coef, q) ?: return RealValue.Approximate(valueAt(x.toDouble()))
    // The constant goes first: c = 1, coef = 2, q = 2 gives "1 + 2e²".
    val text = joinTerms(listOfNotNull(if (c.isZero) null else c.short(), term))
    return RealValue.Closed(text, valueAt(x.toDouble()))
}

/** Сумма логарифмов в рациональной точке. */
private fun Shape.Log.logAt(x: Fraction): RealValue {
    // Negative values of absolute arguments are flipped positive, and r1·ln u is appended as one
    // more pair.
    val terms = logs.map {
        val v = it.p.valueAt(x)
        it.c to if (it.absolute && v.negative) -v else v
    } + listOfNotNull(r1?.let { it.at(x) to u!!.valueAt(x) })
    return logValue(r0.at(x), mergedLogs(terms))
}

/**
 * Сводит слагаемые `c·ln a` с общим аргументом: `ln 1` отбрасывается,
 * `ln(1/n)` записывается как `−ln n`. Результат — пары (коэффициент, аргумент).
 */
fun mergedLogs(terms: List<Pair<Fraction, Fraction>>): List<Pair<Fraction, Fraction>> {
    // LinkedHashMap keeps the arguments in first-seen order in the result.
    val sum = LinkedHashMap<Fraction, Fraction>()
    for ((c, arg) in terms) {
        if (c.isZero || arg == Fraction.ONE) continue
        // 1/n is stored under n with a negated coefficient, so (2, 1/3) and (1, 3) merge to (−1,
        // 3); a merged zero is later dropped by logValue.
        val (key, k) = if (arg.num == 1L) Fraction.of(arg.den) to -c else arg to c
        sum[key] = (sum[key] ?: Fraction.ZERO) + k
    }
    return sum.entries.map { it.value to it.key }
}

/** Точное значение в точке `x = e^k`: слагаемые собираются по степеням `e`. */
private fun Shape.Log.eulerAt(x: RealValue.Euler): RealValue? {
    // This applies only with no log terms and x exactly e^k (a = 1, b = 0), and r1 must multiply
    // ln x, so that ln x = k.
    if (logs.isNotEmpty() || x.a != Fraction.ONE || !x.b.isZero) return null
    if (r1 != null && u != Polynomial.X) return null
    val sum = LinkedHashMap<Fraction, Fraction>()
    fun add(p: RationalFunction, factor: Fraction): Boolean {
        // Only a one-term denominator works: c·x^i/(lead·x^j) at x = e^k becomes
        // (c/lead)·e^{k(i−j)}, so k = 2 and (x² + 1)/x give keys 2 and −2.
        if (p.den.terms != 1) return false
        val j = p.den.degree
        val lead = p.den.leading
        p.num.coefficients.forEachIndexed { i, c ->
            if (!c.isZero) {
                val e = x.k * Fraction.of((i - j).toLong())
                sum[e] = (sum[e] ?: Fraction.ZERO) + c / lead * factor
            }
        }
        return true
    }
    if (!add(r0, Fraction.ONE)) return null
    // ln(e^k) = k
    if (r1 != null && !add(r1, x.k)) return null
    // Terms are sorted by descending exponent, and the exponent-zero entry becomes the constant
    // placed first.
    val terms = sum.filterValues { !it.isZero }.toList().sortedByDescending { it.first }
    val const = terms.firstOrNull { it.first.isZero }?.second
    val texts = terms.filter { !it.first.isZero }
        .map { (e, c) -> expTerm(c, e) ?: return null }
    // When only a constant survives, the value is rational.
    if (texts.isEmpty()) return RealValue.Rational(const ?: Fraction.ZERO)
    val head = const?.let { it.short() }
    return RealValue.Closed(joinTerms(listOfNotNull(head) + texts), valueAt(x.approx))
}

/** Числитель, делённый на старший коэффициент одночленного знаменателя, и сдвиг степени. */
fun Shape.ExpT.laurent(): Pair<Polynomial, Int> {
    // This equals f only when the denominator has one term, which expTAt checks first.
    val inv = f.den.leading
    return f.num.times(Fraction.ONE / inv) to -(f.den.degree)
}

private fun Shape.ExpT.expTAt(x: Fraction): RealValue {
    // At t = e^x, each term c·t^{i+dd} becomes c·e^{x(i+dd)}.
    if (f.den.terms != 1) return RealValue.Approximate(valueAt(x.toDouble()))
    val (num, dd) = laurent()
    var const = Fraction.ZERO
    val terms = (num.degree downTo 0).mapNotNull { i ->
        val c = num.coefficient(i)
        if (c.isZero) null
        else {
            // For x = 1/2 and f = (t² + 3)/t, laurent gives t² + 3 with shift −1, so the exponents
            // are 1/2 and −1/2, giving "√e" and "3/√e".
            val e = x * Fraction.of((i + dd).toLong())
            // A zero exponent feeds const, and the inner return leaves expTAt with an
            // approximation when a power has no text.
            if (e.isZero) { const += c; null } else e to (expTerm(c, e) ?: return RealValue.Approximate(valueAt(x.toDouble())))
        }
    }
    if (terms.isEmpty()) return RealValue.Rational(const)
    val head = if (const.isZero) null else const.short()
    // Unlike eulerAt, the constant goes last here: "√e + 3/√e + 2".
    val text = joinTerms(terms.sortedByDescending { it.first }.map { it.second } + listOfNotNull(head))
    return RealValue.Closed(text, valueAt(x.toDouble()))
}
