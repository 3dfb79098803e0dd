/*
 * Draws, on a square canvas, how roots are picked on an interval using the unit circle. Coloured
 * arcs outside the circle mark the interval, with one ring per full or partial turn and a dot and
 * degree label at each end. Each angle that a selected series produces is shown as a hollow dot on
 * the circle. Each root is a filled accent dot with a label inside the circle. The drawing order
 * is axes, circle, arcs, end markers, series dots, then roots, so a root covers a series dot at
 * the same angle.
 */
package com.mitafen.privera.feature.trig.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.trig.RootsLayout
import com.mitafen.privera.core.trig.TrigCircle
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Отбор корней на отрезке по окружности: дуги отрезка по оборотам снаружи
 *  окружности, точки серий и корни — на окружности, подписи — градусы. */
@Composable
fun RootsCircleView(layout: RootsLayout, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val accent = PriveraTheme.colors.math.content
    val ink = MaterialTheme.colorScheme.onSurface
    val axis = MaterialTheme.colorScheme.onSurfaceVariant
    val muted = PriveraTheme.colors.muted
    val surface = PriveraTheme.colors.card
    val labelStyle = MaterialTheme.typography.labelSmall.copy(
        fontFamily = PriveraTheme.text.mono.fontFamily,
    )
    val rootStyle = PriveraTheme.text.mono.copy(color = accent)
    Canvas(
        modifier
            .widthIn(max = 380.dp)
            .fillMaxWidth()
            .aspectRatio(1f)
            .semantics { contentDescription = "Отбор корней на отрезке: ${layout.answer}" },
    ) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // число оборотов, которое охватывает отрезок; каждый рисуется своей дугой снаружи окружности
        val turns = (layout.to - layout.from + 359) / 360
        val ring = 7.dp.toPx()
        // The circle shrinks by one ring for each extra turn. This keeps the outermost arc, at r +
        // ring * turns, at minDimension / 2 - 40.dp + ring, which leaves room for the end labels.
        val r = size.minDimension / 2f - 40.dp.toPx() - ring * (turns - 1)
        val stroke = 1.5.dp.toPx()

        // оси координат через центр
        drawLine(
            axis,
            Offset(c.x - r - 4.dp.toPx(), c.y),
            Offset(c.x + r + 4.dp.toPx(), c.y),
            strokeWidth = stroke,
        )
        drawLine(
            axis,
            Offset(c.x, c.y + r + 4.dp.toPx()),
            Offset(c.x, c.y - r - 4.dp.toPx()),
            strokeWidth = stroke,
        )
        drawCircle(ink, radius = r, center = c, style = Stroke(stroke))

        for (i in 0 until turns) {
            // Turn i runs from from + 360i to the next full turn or to the interval end. For
            // 30..400, arc 0 spans 30..390 and arc 1 spans 390..400.
            val arcFrom = layout.from + 360 * i
            val arcTo = minOf(layout.to, arcFrom + 360)
            val rr = r + ring * (i + 1)
            // Canvas angles run clockwise, so the start and sweep are negated to match the
            // counterclockwise angles used by pointAt.
            drawArc(
                color = accent,
                startAngle = -arcFrom.toFloat(),
                sweepAngle = -(arcTo - arcFrom).toFloat(),
                useCenter = false,
                topLeft = Offset(c.x - rr, c.y - rr),
                size = Size(rr * 2, rr * 2),
                style = Stroke(4.dp.toPx(), cap = StrokeCap.Round),
            )
        }

        // концы отрезка: начало на первой дуге, конец на последней
        listOf(layout.from to 0, layout.to to turns - 1).forEach { (deg, turn) ->
            val rr = r + ring * (turn + 1)
            drawCircle(accent, radius = 4.dp.toPx(), center = pointAt(c, deg, rr))
            val label = measurer.measure(TrigCircle.angle(deg, true), labelStyle.copy(color = muted))
            // The label centre is pushed outward by 8.dp plus half the label's longer side, so the
            // text clears the end dot at any angle.
            val lp = pointAt(c, deg, rr + 8.dp.toPx() + maxOf(label.size.width, label.size.height) / 2f)
            drawText(label, topLeft = Offset(lp.x - label.size.width / 2f, lp.y - label.size.height / 2f))
        }

        // углы всех серий из выбора — полыми точками на окружности
        val seriesAngles = layout.selections
            .flatMap { sel -> (0 until 360 / gcd(sel.series.period, 360)).map { k ->
                (sel.series.base + sel.series.period * k).mod(360) } }
            .distinct()
        // A series base + period·k repeats modulo 360 after 360 / gcd(period, 360) steps, so only
        // those angles are drawn: period 120 gives 3 points and period 45 gives 8. The mod call
        // keeps negative angles within 0..359, and distinct drops angles shared by several series.
        seriesAngles.forEach { deg ->
            drawCircle(surface, radius = 5.dp.toPx(), center = pointAt(c, deg, r))
            // A surface-coloured fill under a muted outline makes the dot look hollow and hides
            // the circle line beneath it.
            drawCircle(muted, radius = 5.dp.toPx(), center = pointAt(c, deg, r), style = Stroke(stroke))
        }

        // Roots that are equal modulo 360, such as -30 and 330, share one dot at 330 and one label
        // that lists each of them.
        layout.roots.groupBy { ((it.degrees % 360) + 360) % 360 }.forEach { (deg, group) ->
            drawCircle(accent, radius = 5.5.dp.toPx(), center = pointAt(c, deg, r))
            val label = measurer.measure(
                group.joinToString(", ") { TrigCircle.angle(it.degrees, true) },
                rootStyle,
            )
            // The label centre moves inward from the circle by 12.dp plus half the label's longer
            // side.
            val lp = pointAt(c, deg, r - 12.dp.toPx() - maxOf(label.size.width, label.size.height) / 2f)
            // The backing rectangle is 2.dp wider on each side than the text and hides the axes
            // and series dots behind it.
            drawRect(
                color = surface,
                topLeft = Offset(lp.x - label.size.width / 2f - 2.dp.toPx(),
                    lp.y - label.size.height / 2f),
                size = Size(label.size.width + 4.dp.toPx(), label.size.height.toFloat()),
            )
            drawText(label, topLeft = Offset(lp.x - label.size.width / 2f,
                lp.y - label.size.height / 2f))
        }
    }
}

/**
 * Euclid's algorithm, applied recursively; gcd(a, 0) returns a.
 */
private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

/** Точка радиуса [radius] под углом [deg] в экранной системе: ось x вправо,
 *  угол против часовой стрелки. */
private fun pointAt(c: Offset, deg: Int, radius: Float): Offset {
    // Screen y grows downward, so the sine term is subtracted, and 90 degrees lands directly above
    // the centre.
    val a = deg * PI / 180.0
    return Offset(
        c.x + radius * cos(a).toFloat(),
        c.y - radius * sin(a).toFloat(),
    )
}
