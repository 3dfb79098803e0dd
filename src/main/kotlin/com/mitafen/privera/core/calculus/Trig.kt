/*
 * Classifies a trigonometric Shape into one TrigCarrier case, turns that case into solution series
 * (a base angle plus a multiple of π or 2π) and extra real roots, and renders them as text.
 * trigZeros chains to sinSeries, cosSeries and tgSeries, which first try a table lookup that
 * returns an angle in twelfths of π and otherwise fall back to an arc-function series. seriesText
 * prints the result, while selectOnSegment and poles list the concrete points inside [a; b]. A
 * series period of 1 means π and any other value means 2π, both here and in the text.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.Piece
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Сводит тригонометрическую форму к одному из типовых случаев [TrigCarrier];
 * null, если форма ни под один случай не подходит.
 */
fun Shape.Trig.trigCarrier(): TrigCarrier? {
    val k = p0
    val s = a
    val t = b
    // Forms with a nonzero p1 or c match no case, so they are rejected before the cases are tried.
    if (!p1.isZero || !c.isZero) return null
    return when {
        s.isZero && t.isZero && d.isZero -> TrigCarrier.Const(k)
        s.isZero && t.isZero -> TrigCarrier.Sec(k, d)
        // The order matters: Const and Sec are checked first, and for every later case d must be
        // zero.
        !d.isZero -> null
        s.isConstant && t.isZero ->
            s.constant.takeIf { it.isMonomial }?.let { TrigCarrier.Level(k, it, false) }
        t.isConstant && s.isZero ->
            t.constant.takeIf { it.isMonomial }?.let { TrigCarrier.Level(k, it, true) }
        s.isConstant && t.isConstant && k.isZero ->
            s.constant.takeIf { it.isMonomial }?.let { TrigCarrier.Tan(it, t.constant) }
        // A rational() of null also yields null, so the form is left unclassified.
        k.isZero && t.isZero && s.degree <= 5 ->
            s.rational()?.let { TrigCarrier.Product(it, false) }
        k.isZero && s.isZero && t.degree <= 5 ->
            t.rational()?.let { TrigCarrier.Product(it, true) }
        else -> null
    }
}

/** Текст серий через «или»; пара зеркальных серий записывается одной строкой «x = ±… + период». */
fun seriesText(list: List<Series>): String {
    val out = mutableListOf<String>()
    var i = 0
    while (i < list.size) {
        val s = list[i]
        val next = list.getOrNull(i + 1)
        // Example: cosSeries for a value outside the table gives Series(0,2,1,arccos…) and
        // Series(0,2,-1,arccos…), which merge into "x = ±arccos… + 2πk". The sine pair, based at 0
        // and π, never merges.
        val mirror =
            next != null &&
            next.period == s.period &&
            next.base == s.base.unaryMinus() &&
            next.arcSign == -s.arcSign &&
            next.arc == s.arc &&
            (s.arcSign != 0 || !s.base.isZero) &&
            s.arcSign >= 0 &&
            !s.base.negativeLead()
        if (mirror) {
            val om = if (s.period == 1) "πk" else "2πk"
            val a = if (s.arcSign != 0) s.arc else s.base.text()
            out += "x = ±$a + $om"
            // Both members of a merged pair are consumed at once.
            i += 2
        } else {
            out += "x = ${s.text()}"
            i++
        }
    }
    return out.joinToString(" или ")
}

/**
 * The sign is judged from the approximation, so a zero value counts as non-negative.
 */
private fun Exact.negativeLead(): Boolean = !isZero && approx < 0.0

/** Аргумент arc-функции: целое неотрицательное — без скобок, иначе в скобках. */
private fun arcArg(v: Exact): String {
    val t = v.text(true)
    // Example: 2 prints as "2", while 1/2 and -3 are put in brackets.
    return if (v.rational?.isInteger == true && !v.negativeLead()) t else "($t)"
}

/** Серии решений sin x = v. */
private fun sinSeries(v: Exact): List<Series> {
    // The table index t gives the angle α = πt/12.
    val t = arcsinTable(v)
    if (t != null) {
        val alpha = Exact.PI * Fraction.of(t.toLong(), 12)
        return when (t) {
            // For t = ±6, α = ±π/2 and π − α lands on the same point modulo 2π, so one series is
            // enough.
            6, -6 -> listOf(Series(alpha, 2))
            // For t = 0 the points 0 and π join into the single series πk.
            0 -> listOf(Series(Exact.ZERO, 1))
            else -> listOf(Series(alpha, 2), Series(Exact.PI - alpha, 2))
        }
    }
    // A negative value is written through the odd arcsin: x = sign·arcsin|v| + 2πk or x = π −
    // sign·arcsin|v| + 2πk.
    val base = if (v.negativeLead()) -v else v
    val sign = if (v.negativeLead()) -1 else 1
    val text = "arcsin${arcArg(base)}"
    val approx = Math.asin(base.approx)
    return listOf(
        Series(Exact.ZERO, 2, sign, text, approx),
        Series(Exact.PI, 2, -sign, text, approx),
    )
}

/** Серии решений cos x = v. */
private fun cosSeries(v: Exact): List<Series> {
    val t = arccosTable(v)
    if (t != null) {
        val alpha = Exact.PI * Fraction.of(t.toLong(), 12)
        return when (t) {
            // For t = 6, ±π/2 + 2πk together make π/2 + πk. For t = 0 and t = 12 the angles ±α
            // coincide, giving one series.
            6 -> listOf(Series(alpha, 1))
            0 -> listOf(Series(Exact.ZERO, 2))
            12 -> listOf(Series(Exact.PI, 2))
            else -> listOf(Series(alpha, 2), Series(-alpha, 2))
        }
    }
    val text = "arccos${arcArg(v)}"
    val approx = Math.acos(v.approx)
    return listOf(Series(Exact.ZERO, 2, 1, text, approx), Series(Exact.ZERO, 2, -1, text, approx))
}

/** Серия решений tg x = v (период π). */
private fun tgSeries(v: Exact): List<Series> {
    val t = arctgTable(v)
    if (t != null) {
        return listOf(Series(Exact.PI * Fraction.of(t.toLong(), 12), 1))
    }
    // The odd arctg lets the sign go into the series and keeps the argument non-negative.
    val base = if (v.negativeLead()) -v else v
    val text = if (base.rational?.isInteger == true) "arctg ${base.text(true)}"
               else "arctg(${base.text(true)})"
    return listOf(Series(
        Exact.ZERO,
        1,
        if (v.negativeLead()) -1 else 1,
        text,
        Math.atan(base.approx),
    ))
}

/** Нули типового случая [c]; [carrierText] — запись носителя для текста решения. */
fun trigZeros(c: TrigCarrier, carrierText: String): TrigZeros = when (c) {
    is TrigCarrier.Const -> TrigZeros(emptyList(), emptyList(), "", null)
    is TrigCarrier.Level -> {
        val name = if (c.cos) "cos x" else "sin x"
        // The case k + s·sin x = 0 (or cos x) gives v = −k/s; for k = 1 and s = −2, v = 1/2.
        val v = -c.k / c.s
        val eq = equation(carrierText, "$name = ${v.text(true)}")
        // Values that are exactly ±1 are excluded from the "no roots" test, so rounding of ±1
        // cannot wrongly reject them.
        if (v.approx > 1.0 && v != Exact.ONE || v.approx < -1.0 && v != -Exact.ONE)
            TrigZeros(emptyList(), emptyList(), eq, "$eq — корней нет: |$name| ≤ 1")
        else
            TrigZeros(if (c.cos) cosSeries(v) else sinSeries(v), emptyList(), eq, null)
    }
    is TrigCarrier.Tan -> {
        // The value is taken as v = −t/s.
        val v = -c.t / c.s
        TrigZeros(tgSeries(v), emptyList(), equation(carrierText, "tg x = ${v.text(true)}"), null)
    }
    is TrigCarrier.Sec -> if (c.k.isZero) {
        // When k is zero this case yields no zeros and no equation text.
        TrigZeros(emptyList(), emptyList(), "", null)
    } else {
        // The value w = −c/k gives cos²x = w.
        val w = Exact.of(-c.c) / c.k
        val eq = equation(carrierText, "cos²x = ${w.text(true)}")
        // For cos²x = w, roots exist only when 0 ≤ w ≤ 1.
        if (w.approx < 0.0 || w.approx > 1.0 && w != Exact.ONE) {
            TrigZeros(emptyList(), emptyList(), eq, "$eq — корней нет: 0 ≤ cos²x ≤ 1")
        } else if (w == Exact.ONE) {
            // cos²x = 1 means cos x = ±1, that is, x = πk.
            TrigZeros(listOf(Series(Exact.ZERO, 1)), emptyList(), "$eq, cos x = ±1", null)
        } else {
            // cos x = ±√w: табличный угол, если √w точный и есть в таблице
            val root = w.rational?.let { Exact.sqrtOf(it) }
            // Only table angles below π/2 (t < 6) are used here. A root of 0, where t = 6, falls
            // through to the arccos branch.
            val half = root?.let { arccosTable(it) }?.takeIf { it < 6 }
            if (root != null && half != null) {
                // Because the period is π, the series ±α + πk cover both cos x = √w and cos x =
                // −√w.
                val alpha = Exact.PI * Fraction.of(half.toLong(), 12)
                TrigZeros(
                    listOf(Series(alpha, 1), Series(-alpha, 1)),
                    emptyList(),
                    "$eq, cos x = ±${root.text(true)}",
                    null,
                )
            } else {
                // When √w is not exact, the root is written as √(w).
                val rootText = root?.text(true) ?: "√(${w.text(true)})"
                val approx = Math.acos(Math.sqrt(w.approx))
                TrigZeros(
                    listOf(
                        Series(Exact.ZERO, 1, 1, "arccos($rootText)", approx),
                        Series(Exact.ZERO, 1, -1, "arccos($rootText)", approx),
                    ),
                    emptyList(),
                    "$eq, cos x = ±$rootText",
                    null,
                )
            }
        }
    }
    is TrigCarrier.Product -> {
        val name = if (c.cos) "cos x" else "sin x"
        // The zeros are the roots of the polynomial d plus the zeros of sin x (0 + πk) or cos x
        // (π/2 + πk).
        val roots = Roots.factor(c.d).roots.map { it.value }
        val series = if (c.cos) listOf(Series(Exact.PI * Fraction.of(1, 2), 1))
                     else listOf(Series(Exact.ZERO, 1))
        TrigZeros(
            series,
            roots,
            "$carrierText = 0: ${naturalPieces(c.d).plainText()} = 0 или $name = 0",
            null,
        )
    }
}

private fun List<Piece>.plainText(): String = joinToString("") { it.text }

/** Уравнение с носителем впереди, если носитель есть и не совпадает с простой записью. */
private fun equation(carrierText: String, simple: String): String =
    if (carrierText.isNotEmpty() && simple != "$carrierText = 0") "$carrierText = 0, $simple" else simple

/** Отбор точек серий и корней на отрезке [a; b]: строки по каждой серии и корню и различные точки по возрастанию. */
fun selectOnSegment(z: TrigZeros, a: Exact, b: Exact): Selection {
    val lines = mutableListOf<String>()
    val points = mutableListOf<RealValue>()

    for (s in z.series) {
        val period = s.period * PI
        // These are integer bounds on k for points inside the segment; the 1e-9 slack widens them
        // so endpoints survive rounding, and inside() decides exactly. Example: base π/2, period
        // π, segment [0; 2π]: kLo = ceil(−0.5) = 0 and kHi = floor(1.5) = 1, giving π/2 and 3π/2.
        val kLo = ceil((a.approx - s.approx) / period - 1e-9).toLong()
        val kHi = floor((b.approx - s.approx) / period + 1e-9).toLong()
        val found = (kLo..kHi)
            .map(s::at)
            .filter { it.inside(a, b) }
        lines +=
            if (found.isEmpty()) "${s.text()}: на отрезке точек нет"
            else "${s.text()}: ${list(found.map(::xIs))}"
        points += found
    }
    for (r in z.roots) {
        val on = r.inside(a, b)
        lines += xIs(r) + " — " + if (on) "на отрезке" else "вне отрезка"
        if (on) points += r
    }
    // Sorting by approximation and then using same() drops points that several series or roots
    // share.
    val distinct = mutableListOf<RealValue>()
    for (p in points.sortedBy { it.approx })
        if (distinct.none { same(it, p) }) distinct += p
    return Selection(lines, distinct)
}

/** Точное сравнение с концами отрезка, если значение точное, иначе приближённое с допуском. */
private fun RealValue.inside(a: Exact, b: Exact): Boolean {
    // Values that cannot become Exact are compared with a tolerance of 1e-12, so points at the
    // ends still count.
    val e = Exact.of(this) ?: return approx >= a.approx - 1e-12 && approx <= b.approx + 1e-12
    return e.compareTo(a) >= 0 && e.compareTo(b) <= 0
}

/** Точки π/2 + πk на отрезке [a; b]. */
fun poles(a: Exact, b: Exact): List<RealValue> {
    // These are the zeros of cos x, found through the same selection on the series π/2 + πk.
    val z = TrigZeros(listOf(Series(Exact.PI * Fraction.of(1, 2), 1)), emptyList(), "", null)
    return selectOnSegment(z, a, b).points
}
