package com.mitafen.privera.core.graph

import kotlin.math.abs

const val GRAPH_SAMPLES = 240

/** Magnitudes from this value up are treated as not plottable. */
private const val MAX_GRAPH_VALUE = 1e15

/** Whether the range ends and all values are finite and below [MAX_GRAPH_VALUE] in magnitude. */
fun graphable(xMin: Double, xMax: Double, values: List<Double>): Boolean =
    listOf(xMin, xMax).all { abs(it) <= Double.MAX_VALUE && abs(it) < MAX_GRAPH_VALUE } &&
        values.all { abs(it) <= Double.MAX_VALUE && abs(it) < MAX_GRAPH_VALUE }

/**
 * Cuts the samples of [f] into runs that can be joined by polylines.
 *
 * Without [poles] and with every sample finite, the whole curve is a single run. Otherwise runs
 * break whenever `f` returns a non-finite value, at every pole lying between two neighbouring
 * samples, and where the curve leaves the band around the viewport; samples outside the band are
 * clamped to it. Runs with fewer than two points are dropped.
 *
 * A run that follows an exit from the band opens with the clamped sample where the curve was
 * outside, so each leg reaches towards the band edge.
 */
fun curvePieces(
    xs: List<Double>,
    f: (Double) -> Double,
    poles: List<Double>,
    yMin: Double,
    yMax: Double,
): List<List<GraphPoint>> {
    val direct = xs.map { GraphPoint(it, f(it)) }
    if (poles.isEmpty() && direct.all { abs(it.y) <= Double.MAX_VALUE }) return listOf(direct)

    // Three viewport heights either side.
    val margin = 3 * (yMax - yMin)
    // For yMin = -1 and yMax = 1 the margin is 6, giving the band [-7, 7].
    val lower = yMin - margin
    val upper = yMax + margin

    val runs = mutableListOf<List<GraphPoint>>()
    var current = mutableListOf<GraphPoint>()
    var resume: GraphPoint? = null
    var left: Double? = null
    fun flush() {
        if (current.size > 1) runs += current
        current = mutableListOf()
    }
    for (x in xs) {
        val l = left
        // Breaks even when both neighbouring values are finite; clearing resume stops a leg
        // bridging the pole.
        if (l != null && poles.any { it > l && it < x }) {
            flush()
            resume = null
        }
        left = x
        val y = f(x)
        // Negated so NaN, for which every comparison is false, is treated like an infinity.
        if (!(abs(y) <= Double.MAX_VALUE)) {
            flush()
            resume = null
        } else if (y < lower || y > upper) {
            val bound = GraphPoint(x, y.coerceIn(lower, upper))
            // Only an open run gets the clamped point, closing it at the band edge.
            if (current.isNotEmpty()) {
                current += bound
                flush()
            }
            // The next run starts from the last clamped sample.
            resume = bound
        } else {
            // Re-entering the band: the stored clamped exit sample opens the new run.
            if (current.isEmpty()) resume?.let { current += it }
            resume = null
            current += GraphPoint(x, y)
        }
    }
    flush()
    return runs
}
