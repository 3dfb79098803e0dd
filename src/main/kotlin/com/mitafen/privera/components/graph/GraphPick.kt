package com.mitafen.privera.components.graph

import androidx.compose.ui.geometry.Offset
import com.mitafen.privera.core.graph.Asymptote
import com.mitafen.privera.core.graph.GraphSketch
import com.mitafen.privera.core.quadratic.approx
import kotlin.math.abs
import kotlin.math.hypot

/** Значение функции графика в точке [x]. */
internal fun graphValue(graph: GraphSketch, x: Double): Double = graph.function.valueAt(x)

/** Пиксельное расстояние от касания до асимптоты: по горизонтали до вертикальной, по вертикали до наклонной. */
private fun distance(

    frame: GraphFrame,

    asymptote: Asymptote,

    tap: Offset,

): Float = when (asymptote) {

    is Asymptote.Vertical -> abs(frame.px(asymptote.x) - tap.x)

    is Asymptote.Line -> abs(frame.py(asymptote.k * frame.x(tap.x) + asymptote.b) - tap.y)

}



/**

 * Объект под касанием: ближайшая отметка в пределах [radius]; иначе ближайшая асимптота,

 * если она в пределах [radius] и ближе кривой; иначе точка кривой под касанием.

 */

fun pick(

    frame: GraphFrame,

    tap: Offset,

    radius: Float,
): Picked {
    val g = frame.graph

    // Only the nearest mark is tested against the radius; with no marks, or the nearest one too
    // far away, this is null.
    val marked = g.marks

        .minByOrNull { hypot(frame.px(it.x) - tap.x, frame.py(it.y) - tap.y) }

        ?.takeIf { hypot(frame.px(it.x) - tap.x, frame.py(it.y) - tap.y) <= radius }

    // A mark within reach wins over asymptotes and the curve.
    if (marked != null) return Picked(marked.x, marked.y, marked.label)

    // Clamping keeps the value lookup within the sketched x range even when the tap lies beyond
    // it.
    val x = frame.x(tap.x).coerceIn(g.xMin, g.xMax)

    val y = graphValue(g, x)

    // Outside D(f) the curve counts as infinitely far, so any asymptote within the radius wins.
    val curve = when {
        !y.isFinite() -> Float.POSITIVE_INFINITY

        else -> abs(frame.py(y) - tap.y)

    }

    val asymptote = g.asymptotes

        .map { it to distance(frame, it, tap) }

        .minByOrNull { it.second }

    // Strict comparison: on a tie the curve point is picked.
    if (asymptote != null && asymptote.second <= radius && asymptote.second < curve)

        // Vertical asymptote takes y from the tap; a slanted one is evaluated at the clamped x.
        return when (val a = asymptote.first) {

            is Asymptote.Vertical -> Picked(a.x, frame.y(tap.y), "асимптота ${a.label}")

            is Asymptote.Line -> Picked(x, a.k * x + a.b, "асимптота ${a.label}")

        }

    if (!y.isFinite()) return Picked(x, frame.y(tap.y), "x ≈ ${approx(x, 2)} не входит в D(f)")

    return Picked(x, y, "x ≈ ${approx(x, 2)}, ${g.valueName} ≈ ${approx(y, 2)}")

}



/** Помещается ли подпись с центром на [y] над нижней границей поля. */
internal fun yLabelFits(y: Float, labelHeight: Int, fieldBottom: Float): Boolean =

    y + labelHeight / 2f <= fieldBottom



/** Текстовое описание графика: заголовок, отметки и асимптоты. */
internal fun graphDescription(graph: GraphSketch): String = buildList {

    add(graph.title)

    // Repeated mark labels are listed once.
    if (graph.marks.isNotEmpty()) add("Отмечено: ${graph.marks.map { it.label }.distinct().joinToString("; ")}")

    if (graph.asymptotes.isNotEmpty()) add("Асимптоты: ${graph.asymptotes.joinToString(", ") { it.label }}")

}.joinToString(". ")
