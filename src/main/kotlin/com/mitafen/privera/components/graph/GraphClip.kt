package com.mitafen.privera.components.graph

import androidx.compose.ui.geometry.Offset

// Break a sampled polyline into the pieces that lie inside the vertical field
// [top - margin, bottom + margin]. Each segment is clipped against the field;
// consecutive visible parts that meet end to end stay in one run, and any gap
// or exit from the field starts a new run. A single point is kept only if it
// lies inside the field.
fun clipToField(
    points: List<Offset>,
    top: Float,
    bottom: Float,
    margin: Float,
): List<List<Offset>> {
    val lo = top - margin
    val hi = bottom + margin
    val runs = mutableListOf<List<Offset>>()
    var run = mutableListOf<Offset>()

    // The segment loop needs two points; an empty list skips it and yields no runs.
    if (points.size == 1) {
        return if (points[0].y in lo..hi) listOf(points) else emptyList()
    }

    for (i in 0 until points.size - 1) {
        val p = points[i]
        val q = points[i + 1]
        val t0: Float
        val t1: Float
        val dy = q.y - p.y
        // A zero dy would divide by zero, so a flat segment is wholly in or wholly out.
        if (dy == 0f) {
            if (p.y < lo || p.y > hi) {
                // Horizontal segment whose y is out of [lo,hi]: no visible part.
                run = clipToFieldFlush(run, runs); continue
            }
            t0 = 0f; t1 = 1f
        } else {
            // Segment parameters where y reaches lo and hi. For example, p.y=0, q.y=10, lo=2, hi=8
            // gives t0=0.2, t1=0.8.
            val tLo = (lo - p.y) / dy
            val tHi = (hi - p.y) / dy
            t0 = maxOf(0f, minOf(tLo, tHi))
            t1 = minOf(1f, maxOf(tLo, tHi))
            if (t0 > t1) {
                // Segment entirely outside y-field: end the current run.
                run = clipToFieldFlush(run, runs); continue
            }
        }

        // Keeping p or q exactly, not recomputed, lets the equality check below join adjacent
        // segments into one run.
        val a = if (t0 == 0f) p else crossClip(p, q, t0, lo, hi)
        val b = if (t1 == 1f) q else crossClip(p, q, t1, lo, hi)

        // Start a new run unless the visible part continues exactly from the
        // run's last vertex.
        if (run.isEmpty() || run.last() != a) {
            run = clipToFieldFlush(run, runs); run.add(a)
        }
        run.add(b)
        // The segment leaves the field before q: close the run.
        if (t1 < 1f) run = clipToFieldFlush(run, runs)
    }
    // Store the last open run; the returned empty list is not needed.
    clipToFieldFlush(run, runs)
    return runs
}

// y is clamped so floating-point rounding can't put a crossing point outside
// [lo, hi].
private fun crossClip(p: Offset, q: Offset, t: Float, lo: Float, hi: Float): Offset {
    val x = p.x + (q.x - p.x) * t
    val y = (p.y + (q.y - p.y) * t).coerceIn(lo, hi)
    return Offset(x, y)
}

private fun clipToFieldFlush(run: MutableList<Offset>, runs: MutableList<List<Offset>>): MutableList<Offset> {
    if (run.isNotEmpty()) runs.add(run)
    return mutableListOf()
}
