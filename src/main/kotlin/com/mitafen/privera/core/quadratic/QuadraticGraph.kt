package com.mitafen.privera.core.quadratic

import com.mitafen.privera.core.graph.GRAPH_SAMPLES
import com.mitafen.privera.core.graph.GraphFunction
import com.mitafen.privera.core.graph.GraphMark
import com.mitafen.privera.core.graph.GraphMarkKind
import com.mitafen.privera.core.graph.GraphSketch
import com.mitafen.privera.core.graph.curvePieces
import com.mitafen.privera.core.graph.graphable
import com.mitafen.privera.core.graph.sameScale
import com.mitafen.privera.core.graph.ticks
import com.mitafen.privera.core.graph.yWindow

/** A root as the graph names it: the integer, a finite decimal, or the fraction
 *  with its approximation. */
fun rootText(f: Fraction): String = when {
    f.isInteger -> f.text()
    else -> f.decimal() ?: "${f.text()} ≈ ${approx(f.toDouble())}"
}

/** A coordinate, kept exact: the integer, a finite decimal, or the fraction. */
private fun coordinate(f: Fraction): String =
    if (f.isInteger) f.text() else f.decimal() ?: f.text()

/**
 * Draws the parabola for a trinomial [a]x² + [b]x + [c], marking what the
 * solution found on it — the vertex and the x-intercepts for two roots, the
 * vertex alone for the double root, and the y-intercept when it is in view.
 * Returns null when the curve cannot be graphed.
 *
 * The vertex is computed exactly first and converted to doubles once.
 */
fun parabola(
    a: Fraction,
    b: Fraction,
    c: Fraction,
    roots: List<Root>,
    polynomial: String,
): GraphSketch? {
    // x0 = −b/(2a), y0 = c − b²/(4a); a must be nonzero or the division throws. For x² − 2x − 3
    // this gives (1; −4).
    val x0 = -b / (a * Fraction.of(2))
    val y0 = c - (b * b) / (a * Fraction.of(4))
    val vx = x0.toDouble()
    val vy = y0.toDouble()

    // Half the window's width: twice sqrt(|y0 / a|), or 2 when the vertex lies
    // on the x-axis.
    val half = if (y0.isZero) 2.0 else 2 * kotlin.math.sqrt(kotlin.math.abs(vy / a.toDouble()))
    // When the y-axis is near the vertex, widen the window to take it in.
    val near = 0.0 in (vx - 1.5 * half)..(vx + 1.5 * half)
    // The window reaches at least half/4 on each side of the y-axis. For x² − 2x − 3, half = 4 and
    // x runs from −3 to 5.
    val xMin = if (near) minOf(vx - half, -half / 4) else vx - half
    val xMax = if (near) maxOf(vx + half, half / 4) else vx + half
    val f = GraphFunction.Ratio(
        listOf(c.toDouble(), b.toDouble(), a.toDouble()),
        listOf(1.0),
    )
    // 241 samples, including both ends.
    val xs = (0..GRAPH_SAMPLES).map { i -> xMin + (xMax - xMin) * i / GRAPH_SAMPLES }
    val ys = xs.map { f.valueAt(it) }
    // The vertex and zero are added to the samples so the y-window always holds the vertex and the
    // x-axis.
    if (!graphable(xMin, xMax, ys + vy + 0.0)) return null
    val (yMin, yMax) = yWindow(ys + vy + 0.0)

    val vertex = "вершина (${coordinate(x0)}; ${coordinate(y0)})"
    val marks = mutableListOf<GraphMark>()
    // A single root is the vertex, so it shares one mark instead of getting a second.
    if (roots.size == 1) {
        marks += GraphMark(vx, vy, GraphMarkKind.VERTEX, "$vertex — она же корень x = ${roots[0].text}")
    } else {
        marks += GraphMark(vx, vy, GraphMarkKind.VERTEX, vertex)
        for (r in roots) {
            marks += GraphMark(r.x, 0.0, GraphMarkKind.POINT, "корень x = ${r.text}")
        }
    }
    // The y-intercept, unless it is the vertex or the origin.
    if (0.0 in xMin..xMax && !x0.isZero && !c.isZero) {
        marks += GraphMark(0.0, c.toDouble(), GraphMarkKind.POINT, "пересечение с осью y (0; ${coordinate(c)})")
    }

    return GraphSketch(
        curve = curvePieces(xs, f::valueAt, emptyList(), yMin, yMax),
        xMin = xMin, xMax = xMax, yMin = yMin, yMax = yMax,
        xTicks = ticks(xMin, xMax),
        yTicks = ticks(yMin, yMax),
        marks = marks,
        segment = null,
        function = f,
        asymptotes = emptyList(),
        sameScale = sameScale(xMin, xMax, yMin, yMax),
        title = "Парабола y = $polynomial",
        valueName = "y",
    )
}
