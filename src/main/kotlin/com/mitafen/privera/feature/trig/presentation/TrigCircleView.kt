package com.mitafen.privera.feature.trig.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.tan

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.trig.TrigCircle

/** The degrees of one turn that are table angles — each gets a dot and a label. */
private val TABLE = (0 until 360).filter { TrigCircle.isTable(it) }

/**
 * The unit circle with every moving part of the screen: the radius to the
 * point of the angle, its projection onto the axes (cos along x, sin along y),
 * the dashed right triangle, tg as the run of the line through the tangent point,
 * the table degree dots, and the arc of the angle.
 *
 * [onDrag] receives the direction of a drag or tap in degrees measured
 * counter-clockwise.
 */
@Composable
fun TrigCircleView(degrees: Int, radians: Boolean, onDrag: (Double) -> Unit, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val accent = PriveraTheme.colors.math.content
    val ink = MaterialTheme.colorScheme.onSurface
    val axis = MaterialTheme.colorScheme.onSurfaceVariant
    val muted = PriveraTheme.colors.muted
    val hairline = PriveraTheme.colors.hairline
    val card = PriveraTheme.colors.card
    val labelStyle = MaterialTheme.typography.labelSmall.copy(fontFamily = PriveraTheme.text.mono.fontFamily)
    val nameStyle = PriveraTheme.text.formula.copy(color = accent)
    // The pointerInput blocks are keyed on Unit and never restart, so they read the latest onDrag
    // through this state rather than the lambda they first captured.
    val drag by rememberUpdatedState(onDrag)

    Canvas(
        modifier
            .widthIn(max = 380.dp)
            .fillMaxWidth()
            .aspectRatio(1f)
            .semantics { contentDescription = "Единичная окружность, угол ${TrigCircle.angle(degrees, radians)}" }
            .pointerInput(Unit) {
                /** Direction from the center to the pointer position, in degrees counter-clockwise. */
                fun direction(p: Offset): Double {
                    val c = Offset(size.width / 2f, size.height / 2f)
                    // Screen y grows downward, so it is flipped to give counter-clockwise degrees
                    // in (−180, 180]. A pointer straight above the center gives 90.
                    return atan2((c.y - p.y).toDouble(), (p.x - c.x).toDouble()) * 180 / PI
                }
                detectDragGestures(
                    onDragStart = { drag(direction(it)) },
                    onDrag = { change, _ ->
                        change.consume()
                        drag(direction(change.position))
                    },
                )
            }
            .pointerInput(Unit) {
                detectTapGestures {
                    val c = Offset(size.width / 2f, size.height / 2f)
                    // Same formula as direction() above; taps are detected in their own
                    // pointerInput block.
                    drag(atan2((c.y - it.y).toDouble(), (it.x - c.x).toDouble()) * 180 / PI)
                }
            },
    ) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // The 44 dp margin leaves room for the table labels outside the circle. At 380 dp wide, r
        // = 190 − 44 = 146 dp.
        val r = size.minDimension / 2f - 44.dp.toPx()
        val stroke = 1.5f.dp.toPx()
        val rad = degrees * PI / 180
        val cosV = cos(rad).toFloat()
        val sinV = sin(rad).toFloat()
        // Minus because screen y points down; sin > 0 must land above the center.
        val p = Offset(c.x + r * cosV, c.y - r * sinV) // point on the circle

        // Axes.
        drawLine(axis, Offset(c.x - r - 4.dp.toPx(), c.y), Offset(c.x + r + 4.dp.toPx(), c.y), stroke)
        drawLine(axis, Offset(c.x, c.y + r + 4.dp.toPx()), Offset(c.x, c.y - r - 4.dp.toPx()), stroke)

        // The tangent line x = 1 is the source of tg.
        drawLine(hairline, Offset(c.x + r, c.y - r * 1.3f), Offset(c.x + r, c.y + r * 1.3f), stroke)
        drawCircle(ink, r, c, style = Stroke(stroke))

        // The table degrees — a dot and a label for each.
        for (d in TABLE) {
            val a = d * PI / 180
            val q = Offset(c.x + r * cos(a).toFloat(), c.y - r * sin(a).toFloat())
            drawCircle(muted, 2.5f.dp.toPx(), q)
            val label = measurer.measure(TrigCircle.angle(d, radians), labelStyle.copy(color = muted))
            // Pushes the label's center out by half its larger side so the text clears the circle
            // whatever its width.
            val gap = r + 8.dp.toPx() + max(label.size.width, label.size.height) / 2f
            val at = Offset(c.x + gap * cos(a).toFloat(), c.y - gap * sin(a).toFloat())
            drawText(label, topLeft = Offset(at.x - label.size.width / 2f, at.y - label.size.height / 2f))
        }

        // The arc swept from 0 to the argument, at most one full turn;
        // the number of full turns is written beside it.
        val arcR = r * 0.15f
        // Clamped to one full turn, keeping the sign: 450 gives 360, −30 stays −30.
        val sweep = if (abs(degrees) >= 360) 360f * degrees.sign else degrees.toFloat()
        // Negated because drawArc sweeps clockwise on screen for positive angles.
        drawArc(
            accent,
            startAngle = 0f,
            sweepAngle = -sweep,
            useCenter = false,
            topLeft = Offset(c.x - arcR, c.y - arcR),
            size = Size(arcR * 2, arcR * 2),
            style = Stroke(stroke),
        )
        // Integer division counts whole turns: 750 gives "+2 об.", −400 gives "−1 об.".
        if (abs(degrees) >= 360) {
            val turns = measurer.measure(
                (if (degrees > 0) "+" else "−") + (abs(degrees) / 360) + " об.",
                labelStyle.copy(color = accent),
            )
            drawText(turns, topLeft = Offset(c.x + arcR + 4.dp.toPx(), c.y + 4.dp.toPx()))
        }

        // The right triangle is read directly: the legs are cos and sin.
        val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
        drawLine(axis, p, Offset(p.x, c.y), stroke, pathEffect = dash)
        drawLine(axis, p, Offset(c.x, p.y), stroke, pathEffect = dash)

        // cos and sin are themselves lines — heavy segments on their axes.
        val thick = 4.dp.toPx()
        drawLine(accent, c, Offset(p.x, c.y), thick, StrokeCap.Round)
        drawLine(accent, c, Offset(c.x, p.y), thick, StrokeCap.Round)

        // cos labels the horizontal segment, sin the vertical one, tg the
        // tangent-line run. Each name sits in the middle of its segment, on
        // the side away from the point.
        val cosLabel = measurer.measure("cos", nameStyle)
        val cosX = (c.x + p.x) / 2f - cosLabel.size.width / 2f
        // Below the axis while the point is above it (sin ≥ 0), above the axis otherwise.
        val cosY = c.y + if (sinV >= 0f) 4.dp.toPx() else -cosLabel.size.height - 4.dp.toPx()
        drawText(cosLabel, topLeft = Offset(cosX, cosY))

        val sinLabel = measurer.measure("sin", nameStyle)
        // On the left of the y axis while the point is right of it, and the other way round.
        val sinX = c.x + (if (cosV >= 0f) -sinLabel.size.width - 6.dp.toPx() else 6.dp.toPx())
        val sinY = (c.y + p.y) / 2f - sinLabel.size.height / 2f
        drawText(sinLabel, topLeft = Offset(sinX, sinY))

        // tg is drawn only while it fits beside the circle; near ±90° it
        // has no value, so no line is drawn.
        val tg = tan(rad)
        // 1.3 matches the drawn length of the tangent line. At 45° tg = 1 is drawn; at 60° tg ≈
        // 1.73 is not.
        if (abs(cosV) > 1e-6 && abs(tg) <= 1.3) {
            val t = Offset(c.x + r, c.y - r * tg.toFloat())
            // For cos > 0 the tangent point lies beyond the point on the same ray. For cos < 0 the
            // line runs back through the center to x = 1, so the dash starts at the center.
            val from = if (cosV > 0) p else c
            drawLine(axis, from, t, stroke, pathEffect = dash)
            drawLine(accent, Offset(c.x + r, c.y), t, thick, StrokeCap.Round)
            drawCircle(accent, 3.5f.dp.toPx(), t)
            val tgLabel = measurer.measure("tg", nameStyle)
            val tgX = c.x + r + 6.dp.toPx()
            val tgY = (c.y + t.y) / 2f - tgLabel.size.height / 2f
            drawText(tgLabel, topLeft = Offset(tgX, tgY))
        }

        // The radius and its point on the circle.
        drawLine(accent, c, p, stroke * 1.5f)
        drawCircle(accent, 9.dp.toPx(), p)
        // The card-colored inner disc turns the dot into a ring. It is drawn last so it sits above
        // every line.
        drawCircle(card, 4.dp.toPx(), p)
    }
}
