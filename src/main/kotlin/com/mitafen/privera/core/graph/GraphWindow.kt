package com.mitafen.privera.core.graph

import com.mitafen.privera.core.quadratic.approx
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** Отношение высоты области графика к её ширине. */
const val GRAPH_ASPECT = 3.0 / 5.0

private const val TICKS = 5

private const val SAME_SCALE = 25.0 / 20.0

fun xWindow(xs: List<Double>): Pair<Double, Double> {
    if (xs.isEmpty()) return -3.0 to 3.0
    val x0 = xs.min()
    val x1 = xs.max()
    if (x1 - x0 < 1e-9) return x0 - 2 to x0 + 2
    // Pad is a quarter of the span, at least 1: xs 0..2 give -1..3.
    val pad = ((x1 - x0) / 4).coerceAtLeast(1.0)
    return x0 - pad to x1 + pad
}

fun yWindow(values: List<Double>): Pair<Double, Double> {
    // values must be non-empty: min() throws on an empty list.
    var y0 = values.min()
    var y1 = values.max()
    if (y1 - y0 < 1e-9) return y0 - 1 to y1 + 1
    val span = y1 - y0
    // Если ось x недалеко от значений, расширяем окно до нуля.
    if (y0 > 0 && y0 <= span / 2) y0 = 0.0
    if (y1 < 0 && -y1 <= span / 2) y1 = 0.0
    val pad = (y1 - y0) / 10
    return y0 - pad to y1 + pad
}

/** Красивый шаг из 1, 2, 5 · 10^n, дающий не больше TICKS делений. */
fun tickStep(span: Double): Double {
    val raw = span / TICKS
    val pow = 10.0.pow(floor(log10(raw)))
    // Span 7: raw 1.4, pow 1, so step 2.
    for (m in listOf(1.0, 2.0, 5.0)) if (raw <= m * pow) return m * pow
    return 10 * pow
}

fun ticks(lo: Double, hi: Double, step: Double = tickStep(hi - lo)): List<Tick> {
    // Step 0.2 gives 1 decimal; the 1e-9 absorbs log10 rounding near whole powers.
    val digits = ceil(-log10(step) - 1e-9).toInt().coerceAtLeast(0)
    val first = ceil(lo / step - 1e-9).toLong()
    val last = floor(hi / step + 1e-9).toLong()
    return (first..last).map { v -> Tick(v * step, approx(v * step, digits)) }
}

/** Равные ли масштабы осей — нужны диапазоны в мировых координатах. */
fun sameScale(xMin: Double, xMax: Double, yMin: Double, yMax: Double): Boolean {
    val r = (yMax - yMin) / (GRAPH_ASPECT * (xMax - xMin))
    // A height-to-width ratio within 0.8..1.25 counts as equal.
    return r in (1 / SAME_SCALE)..SAME_SCALE
}

/** Значение многочлена по схеме Горнера. */
fun horner(c: List<Double>, x: Double): Double = c.foldRight(0.0) { a, acc -> acc * x + a }
