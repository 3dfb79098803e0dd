package com.mitafen.privera.core.triangle

import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Plain geometry for the drawing.
 */
object TriangleGeometry {

    /**
     * Place the sides FROM THE DATA: side a = BC, b = CA, c = AB;
     * A=(0,0), C=(b,0), B towards +y.
     */
    fun shape(figure: TriangleFigure): TriangleShape {
        val a = figure.sides[0]
        val b = figure.sides[1]
        val c = figure.sides[2]
        // Rounding can push the cosine slightly past ±1, which would make the sqrt below NaN. For
        // sides 3, 4, 5: cosA = 32/40 = 0.8, sinA = 0.6, so B = (4, 3) and C = (4, 0).
        val cosA = ((b * b + c * c - a * a) / (2 * b * c)).coerceIn(-1.0, 1.0)
        val sinA = sqrt(1 - cosA * cosA)
        return TriangleShape(
            Pt(0.0, 0.0),
            Pt(c * cosA, c * sinA),
            Pt(b, 0.0),
        )
    }

    /** The three cevians of one type (one per vertex). */
    fun cevians(shape: TriangleShape, kind: Cevian): List<Segment> {
        val v = shape.vertices
        return (0..2).map { i ->
            val (j, k) = others(i)
            val p = v[j]
            val q = v[k]
            when (kind) {
                Cevian.MEDIANS -> Segment(v[i], lerp(p, q, 0.5))
                Cevian.BISECTORS -> {
                    val dp = dist(v[i], p)
                    val dq = dist(v[i], q)
                    // By the bisector theorem the foot splits pq in the ratio dp:dq, so it sits
                    // dp/(dp+dq) of the way from p.
                    Segment(v[i], lerp(p, q, dp / (dp + dq)))
                }
                Cevian.HEIGHTS -> {
                    val dx = q.x - p.x
                    val dy = q.y - p.y
                    // Projection parameter of the vertex onto line pq: 0 at p, 1 at q.
                    val t = ((v[i].x - p.x) * dx + (v[i].y - p.y) * dy) / (dx * dx + dy * dy)
                    val foot = lerp(p, q, t)
                    // Obtuse triangle: the foot falls ON THE EXTENSION of the side
                    // (t outside [0,1]) — keep the stretch from the nearer vertex
                    // to the foot so the extension can be drawn too.
                    val extension = when {
                        // The 1e-9 margin keeps a right angle, where t lands on 0 or 1 up to
                        // rounding, from getting an extension.
                        t < -1e-9 -> p to foot
                        t > 1 + 1e-9 -> q to foot
                        else -> null
                    }
                    Segment(v[i], foot, extension)
                }
            }
        }
    }

    /**
     * Size of the angle arc for vertex `i`: the preferred one, but narrower when the
     * sides at this vertex are short — otherwise the arc bulges halfway into the opposite
     * side.
     */
    fun arcRadius(shape: TriangleShape, vertex: Int, preferred: Double): Double {
        val v = shape.vertices
        val (j, k) = others(vertex)
        val reach = minOf(dist(v[vertex], v[j]), dist(v[vertex], v[k]))
        return minOf(preferred, 0.3 * reach)
    }

    private fun lerp(p: Pt, q: Pt, t: Double) = Pt(p.x + (q.x - p.x) * t, p.y + (q.y - p.y) * t)

    private fun dist(p: Pt, q: Pt) = hypot(q.x - p.x, q.y - p.y)
}
