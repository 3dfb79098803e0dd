/*
 * Draws a triangle figure on a Compose canvas whose height follows the figure's aspect ratio
 * within fixed bounds. Geometry comes from TriangleGeometry, and the local at() function turns
 * model points into pixels. Optional cevians are drawn first, then the sides, then vertex labels
 * with angle marks, then side labels. Indices 0..2 in figure.given mark sides and 3..5 mark the
 * angles at the matching vertex, which picks between the given and muted colours. The private
 * helpers work on screen offsets, except isRight, which tests model coordinates.
 */
package com.mitafen.privera.feature.triangle.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.triangle.Cevian
import com.mitafen.privera.core.triangle.Pt
import com.mitafen.privera.core.triangle.TriangleFigure
import com.mitafen.privera.core.triangle.TriangleGeometry
import com.mitafen.privera.core.triangle.TriangleShape

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

private val SIDE_NAMES = listOf("a", "b", "c") // side i is opposite vertex i
private val VERTEX_NAMES = listOf("A", "B", "C")

@Composable
fun TriangleView(figure: TriangleFigure, cevian: Cevian?) {
    val shape = remember(figure) { TriangleGeometry.shape(figure) }
    // Recomputed only when the shape or the chosen cevian changes; a null cevian gives null, so no
    // cevian lines are drawn.
    val cevians = remember(shape, cevian) {
        cevian?.let { TriangleGeometry.cevians(shape, it) }
    }
    val measurer = rememberTextMeasurer()
    val given = PriveraTheme.colors.math.content
    val found = PriveraTheme.colors.muted
    val ink = MaterialTheme.colorScheme.onSurface
    val variant = MaterialTheme.colorScheme.onSurfaceVariant
    val label = PriveraTheme.text.formula.copy(fontStyle = FontStyle.Italic)

    val verts = shape.vertices
    val minX = verts.minOf { it.x }
    val maxX = verts.maxOf { it.x }
    val maxY = verts.maxOf { it.y }
    // Auxiliary lines (heights) may reach below the base/left of the bounding box.
    val auxFeet = remember(shape) { TriangleGeometry.cevians(shape, Cevian.HEIGHTS).map { it.to } }
    val loX = minOf(minX, auxFeet.minOfOrNull { it.x } ?: minX)
    val hiX = maxOf(maxX, auxFeet.maxOfOrNull { it.x } ?: maxX)
    // The vertical range starts at y = 0 or at a lower height foot. For example, feet at y = -0.5
    // and maxY = 2 give spanY = 2.5.
    val loY = minOf(0.0, auxFeet.minOfOrNull { it.y } ?: 0.0)
    val spanX = hiX - loX
    // The tiny floor keeps spanY from being zero when dividing below.
    val spanY = maxOf(maxY - loY, 1e-9)

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val pad = 28.dp
        val usable = maxWidth - pad * 2
        // Scales the usable width by the aspect ratio and adds padding, then clamps the result.
        // For example, usable 300dp with spanY/spanX = 0.5 gives 150 + 56 = 206dp.
        val height = (usable * (spanY / spanX).toFloat() + pad * 2)
            .coerceIn(120.dp, 300.dp)
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(height)
                .semantics { contentDescription = "Чертёж треугольника ABC" },
        ) {
            val padPx = pad.toPx()
            // Takes the smaller of the two fits, so the whole box fits even when the clamp
            // shortened the height. offX and offY then centre it on the other axis.
            val scale = minOf(
                (size.width - 2 * padPx) / spanX,
                (size.height - 2 * padPx) / spanY,
            ).toFloat()
            val offX = (size.width - spanX.toFloat() * scale) / 2f
            val offY = (size.height - spanY.toFloat() * scale) / 2f
            // Y is measured down from maxY because screen Y grows downward, so a point at maxY
            // lands at offY.
            fun at(p: Pt) = Offset(
                offX + ((p.x - loX) * scale).toFloat(),
                offY + ((maxY - p.y) * scale).toFloat(), // flip Y for screen
            )
            val stroke = 2.dp.toPx()
            val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
            val auxDash = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 4.dp.toPx()))

            // Cevians (dashed aux lines) behind the triangle.
            cevians?.forEach { c ->
                c.extension?.let { (through, beyond) ->
                    drawLine(variant, at(through), at(beyond), 1.dp.toPx(), pathEffect = auxDash)
                }
                // Any extension is drawn thinner with a shorter dash, then the cevian itself from
                // its start point to its end point.
                drawLine(variant, at(c.from), at(c.to), 1.5.dp.toPx(), pathEffect = dash)
            }

            // Sides: given ones in the given colour, the rest muted.
            (0..2).forEach { i ->
                val (p, q) = others(i)
                val color = if (i in figure.given) given else found
                drawLine(color, at(verts[p]), at(verts[q]), stroke)
            }

            val centroid = Offset(
                (at(verts[0]).x + at(verts[1]).x + at(verts[2]).x) / 3f,
                (at(verts[0]).y + at(verts[1]).y + at(verts[2]).y) / 3f,
            )
            // Vertex labels + angle arcs.
            (0..2).forEach { i ->
                val (p, q) = others(i)
                // Angle i is given when index 3 + i is in figure.given.
                val angleColor = if (3 + i in figure.given) given else found
                val v = at(verts[i])
                // The 18dp default is converted to model units before calling arcRadius, and the
                // result is scaled back to pixels.
                val radius = (TriangleGeometry.arcRadius(shape, i, 18.dp.toPx().toDouble() / scale) * scale).toFloat()
                val ap = angleTo(v, at(verts[p]))
                val aq = angleTo(v, at(verts[q]))
                // The test uses model points, so scaling and rounding on screen do not affect it.
                if (isRight(verts[i], verts[p], verts[q])) {
                    // Right angle: draw the little square corner instead of a sweep arc.
                    val u = unitVector(v, at(verts[p])) * radius * 0.7f
                    val w = unitVector(v, at(verts[q])) * radius * 0.7f
                    drawPath(
                        Path().apply {
                            moveTo(v.x + u.x, v.y + u.y)
                            lineTo(v.x + u.x + w.x, v.y + u.y + w.y)
                            lineTo(v.x + w.x, v.y + w.y)
                        },
                        angleColor,
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                } else {
                    // Interior angle between the two side rays — always inside the triangle.
                    val sweep = (aq - ap + 540f) % 360f - 180f
                    drawArc(
                        color = angleColor,
                        startAngle = if (sweep >= 0f) ap else aq,
                        sweepAngle = abs(sweep),
                        useCenter = false,
                        topLeft = Offset(v.x - radius, v.y - radius),
                        size = Size(radius * 2, radius * 2),
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
                val text = measurer.measure(VERTEX_NAMES[i], style = label.copy(color = ink))
                // The label sits 14dp past the vertex, on the line from the centroid through the
                // vertex, so it falls outside the corner.
                val dir = unitVector(centroid, v)
                val pos = v + dir * 14.dp.toPx()
                // Subtracting half the measured size centres the text on pos.
                drawText(text, topLeft = pos - Offset(text.size.width / 2f, text.size.height / 2f))
            }
            // Side labels at midpoints, pushed outward.
            (0..2).forEach { i ->
                val (p, q) = others(i)
                val a = at(verts[p])
                val b = at(verts[q])
                val mid = (a + b) / 2f
                val edge = unitVector(a, b)
                val outward = Offset(-edge.y, edge.x)
                val toward = mid - at(verts[i])
                // The normal is flipped when it points toward the opposite vertex, so the label
                // always lands outside the triangle.
                val normal = if (toward.x * outward.x + toward.y * outward.y < 0f) -outward else outward
                val color = if (i in figure.given) given else found
                val text = measurer.measure(SIDE_NAMES[i], style = label.copy(color = color))
                val pos = mid + normal * 12.dp.toPx()
                drawText(text, topLeft = pos - Offset(text.size.width / 2f, text.size.height / 2f))
            }
        }
    }
}

/**
 * Returns the two indices other than i in ascending order. For example, 1 gives (0, 2), which are
 * the end vertices of side i.
 */
private fun others(i: Int): Pair<Int, Int> = (0..2).filter { it != i }.let { it[0] to it[1] }

/**
 * Returns degrees in (-180, 180] in screen space, where Y points down, so positive angles turn
 * clockwise on screen. drawArc uses the same convention.
 */
private fun angleTo(from: Offset, to: Offset): Float =
    (atan2((to.y - from.y).toDouble(), (to.x - from.x).toDouble()) * 180 / PI).toFloat()

private fun unitVector(from: Offset, to: Offset): Offset {
    val d = to - from
    val len = hypot(d.x.toDouble(), d.y.toDouble()).toFloat()
    // Two equal points give Offset.Zero, so a label pushed along it stays at its anchor.
    return if (len == 0f) Offset.Zero else d / len
}

private fun isRight(vertex: Pt, p: Pt, q: Pt): Boolean {
    val ax = p.x - vertex.x
    val ay = p.y - vertex.y
    val bx = q.x - vertex.x
    val by = q.y - vertex.y
    // Compares the dot product to the product of the lengths, which means the angle counts as
    // right when |cos| < 1e-9, whatever the side lengths.
    return abs(ax * bx + ay * by) < 1e-9 * hypot(ax, ay) * hypot(bx, by)
}
