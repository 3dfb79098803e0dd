/*
 * Draws a subject's score history on a Compose Canvas, either as a full chart with scale, grade
 * and target lines, point labels and a date axis, or as a small axis-free sparkline. Both spread
 * the records evenly along x by index and map points linearly to y against yMax, the largest
 * record max, never below 1. ScoreChart paints in layers (reference lines, then the path, then
 * markers, then value labels) so that later layers sit on top. It hands its own x mapping to
 * drawDates, which places the last date first and then fits thinned earlier dates around it.
 */
package com.mitafen.privera.feature.variant.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.exam.VariantRecord
import com.mitafen.privera.designsystem.PriveraRadius
import com.mitafen.privera.designsystem.SubjectColors
import kotlinx.datetime.TimeZone
import kotlin.math.ceil

/**
 * Above this many records, only the newest point gets a value label.
 */
private const val VALUE_LABELS = 8
/**
 * Rough count of date labels, used to set drawDates' stride; for example, 13 records give
 * ceil(13/6) = 3.
 */
private const val DATE_LABELS = 6

/**
 * Score history of counted variants: a points line over dashed grade thresholds,
 * with an optional [target] line. Y 0 is pinned to the axis.
 */
@Composable
fun ScoreChart(
    records: List<VariantRecord>,
    target: Int?,
    marks: List<Int>,
    colors: SubjectColors,
    zone: TimeZone,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing, and maxOf and last below need at least one record.
    if (records.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val labels = PriveraTheme.text.mono
    val hairline = PriveraTheme.colors.hairline
    val muted = PriveraTheme.colors.muted
    val card = PriveraTheme.colors.card
    val accent = colors.content
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = muted, fontFamily = labels.fontFamily)
    val valueStyle = labelStyle.copy(color = MaterialTheme.colorScheme.onSurface)
    val lastStyle = labelStyle.copy(color = accent)
    // The scale covers both the largest record max and the target, with a floor of 1 so y never
    // divides by zero; for example, maxes 20 and 25 with target 30 give yMax 30.
    val yMax = maxOf(records.maxOf { it.max }, target ?: 0, 1)

    Canvas(
        modifier =
            modifier.fillMaxWidth().height(200.dp).semantics {
                contentDescription = VariantHistoryText.chartDescription(records)
            },
    ) {
        // The yMax label has the most digits of the axis labels, so its size sets the left margin
        // and the top and bottom margins.
        val axisText = measurer.measure(yMax.toString(), style = labelStyle)
        val plotLeft = axisText.size.width + 6.dp.toPx()
        val plotTop = axisText.size.height + 6.dp.toPx()
        // Keeps a label-height strip at the bottom for the date row.
        val plotBottom = size.height - axisText.size.height - 6.dp.toPx()
        // Horizontal inset so the first and last points never draw off the plot area.
        val inset = 10.dp.toPx()
        val x0 = plotLeft + inset
        val x1 = size.width - inset

        // Maps 0 to plotBottom and yMax to plotTop. For example, with top 20, bottom 180 and yMax
        // 40, a value of 10 lands at 180 - 160 * 10 / 40 = 140.
        fun y(v: Int) = plotBottom - (plotBottom - plotTop) * v / yMax
        // A single record sits in the middle; otherwise index 0 is at x0, the last index at x1,
        // and the rest are evenly spaced between them.
        fun x(i: Int) = if (records.size == 1) (x0 + x1) / 2 else x0 + (x1 - x0) * i / (records.size - 1)

        // Gridlines at zero and at the top of the scale.
        listOf(0, yMax).forEach { v ->
            val yy = y(v)
            drawLine(hairline, Offset(plotLeft, yy), Offset(size.width, yy), strokeWidth = 1.dp.toPx())
            val text = measurer.measure(v.toString(), style = labelStyle)
            // Right-aligned 6dp left of the plot and centred vertically on its gridline.
            drawText(text, topLeft = Offset(plotLeft - 6.dp.toPx() - text.size.width, y(v) - text.size.height / 2f))
        }

        // Dash of 6dp drawn and 4dp gap, shared by the threshold and target lines.
        val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))

        // Grade thresholds as dashed reference lines, labelled «3», «4», ...
        marks.filter { it in 1 until yMax }.forEachIndexed { n, mark ->
            val yy = y(mark)
            drawLine(hairline, Offset(plotLeft, yy), Offset(size.width, yy), strokeWidth = 1.dp.toPx(), pathEffect = dash)
            // The grade number comes from the position in the filtered list, so the first mark
            // inside 1 until yMax is «3», and any mark filtered out shifts the numbers of the
            // later ones.
            val grade = measurer.measure("«${n + 3}»", style = labelStyle)
            // Right-aligned at the canvas edge, sitting just above its line.
            drawText(grade, topLeft = Offset(size.width - grade.size.width, y(mark) - grade.size.height - 1.dp.toPx()))
        }

        // The target line with its label.
        val goal = target?.takeIf { it in 1..yMax }
        // goal is null when there is no target or the target is below 1; yMax already includes the
        // target, so the upper bound always holds.
        if (goal != null) {
            val targetY = y(goal)
            val level = accent.copy(alpha = 0.6f)
            drawLine(level, Offset(plotLeft, targetY), Offset(size.width, targetY), strokeWidth = 1.5.dp.toPx(), pathEffect = dash)
            val text = measurer.measure("цель $goal", style = lastStyle)
            // At the top of the scale the label goes under the line, so it stays inside the plot;
            // otherwise it sits above the line.
            val labelY = if (goal == yMax) y(goal) + 2.dp.toPx() else y(goal) - text.size.height - 1.dp.toPx()
            // A card-coloured backing hides the grid and threshold lines already drawn under the
            // label, while the path and points drawn later still paint over it.
            drawRect(card, Offset(plotLeft + 2.dp.toPx(), labelY), Size(text.size.width + 4.dp.toPx(), text.size.height.toFloat()))
            drawText(text, topLeft = Offset(plotLeft + 4.dp.toPx(), labelY))
        }

        // 1. The line.
        if (records.size > 1) {
            // A path needs at least two records; a single record is shown only by its point.
            val path =
                Path().apply {
                    records.forEachIndexed { i, r ->
                        if (i == 0) moveTo(x(i), y(r.points)) else lineTo(x(i), y(r.points))
                    }
                }
            drawPath(path, accent, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }

        // 2. Points on top.
        records.forEachIndexed { i, r ->
            val center = Offset(x(i), y(r.points))
            // The newest point is a solid, larger dot; earlier points are rings made by a
            // card-coloured centre over an accent disc.
            if (i == records.lastIndex) {
                drawCircle(accent, 6.dp.toPx(), center)
            } else {
                drawCircle(accent, 4.5.dp.toPx(), center)
                drawCircle(card, 2.dp.toPx(), center)
            }
        }

        // 3. Value labels last, so nothing cuts through them: every point when they
        //    fit, only the newest one otherwise.
        records.forEachIndexed { i, r ->
            if (records.size <= VALUE_LABELS || i == records.lastIndex) {
                // The newest value uses the accent style, matching its solid marker.
                val text = measurer.measure(r.points.toString(), style = if (i == records.lastIndex) lastStyle else valueStyle)
                val pointX = x(i)
                // Centred 8dp above the point and clamped horizontally between plotLeft and the
                // right edge, so labels at the ends are not cut off.
                val at =
                    Offset(
                        (pointX - text.size.width / 2f).coerceIn(plotLeft, size.width - text.size.width),
                        y(r.points) - 8.dp.toPx() - text.size.height,
                    )
                drawText(text, topLeft = at)
            }
        }

        // X axis: an even subsample of dates plus the last one, never overlapped.
        drawDates(this, records, measurer, labelStyle, zone, ::x, plotBottom + 4.dp.toPx())
    }
}

/** First, thinned middle dates that fit, and the last; the last always survives. */
private fun drawDates(
    drawScope: DrawScope,
    records: List<VariantRecord>,
    measurer: TextMeasurer,
    style: TextStyle,
    zone: TimeZone,
    x: (Int) -> Float,
    y: Float,
) {
    // For example, 20 records give stride ceil(20/6) = 4, so the candidates are 0, 4, 8, 12, 16
    // and the last index, 19.
    val stride = maxOf(ceil(records.size / DATE_LABELS.toDouble()).toInt(), 1)
    val candidates = records.indices.filter { it % stride == 0 || it == records.lastIndex }
    var lastRight = Float.NEGATIVE_INFINITY
    // The last date is measured and placed before the loop, so that earlier labels can be checked
    // against its left edge.
    val lastText = measurer.measure(VariantHistoryText.axisDate(records.last().finishedAt, zone), style)
    val lastAt = (x(records.lastIndex) - lastText.size.width / 2f).coerceIn(0f, drawScope.size.width - lastText.size.width)
    for (i in candidates.dropLast(1)) {
        val text = measurer.measure(VariantHistoryText.axisDate(records[i].finishedAt, zone), style)
        val at = (x(i) - text.size.width / 2f).coerceIn(0f, drawScope.size.width - text.size.width)
        val gap = with(drawScope) { 6.dp.toPx() }
        // A label is drawn only if it clears the previously drawn label and the last label by 6dp
        // each. Skipped labels do not move lastRight, and the first candidate passes the left
        // check because lastRight starts at negative infinity.
        if (at > lastRight + gap && at + text.size.width + gap < lastAt) {
            drawScope.drawText(text, topLeft = Offset(at, y))
            lastRight = at + text.size.width
        }
    }
    // Drawn unconditionally, so the newest date is always shown.
    drawScope.drawText(lastText, topLeft = Offset(lastAt, y))
}

/** No axes at this size - only the shape of the trajectory and where it ends. */
@Composable
fun ScoreSparkline(
    records: List<VariantRecord>,
    colors: SubjectColors,
    size: Dp = 52.dp,
) {
    // The 10dp padding on each side is why the canvas height below is size minus 20dp.
    Box(
        modifier = Modifier.size(size).background(colors.container, RoundedCornerShape(PriveraRadius.small)).padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.fillMaxWidth().height(size - 20.dp)) {
            val yMax = maxOf(records.maxOf { it.max }, 1)
            // There is no inset, so a score of 0 or yMax touches the bottom or top edge of the
            // canvas.
            fun y(v: Int) = this.size.height - this.size.height * v / yMax
            fun x(i: Int) = if (records.size == 1) this.size.width / 2 else this.size.width * i / (records.size - 1)
            val ink = colors.content
            if (records.size > 1) {
                val path = Path().apply { records.forEachIndexed { i, r -> if (i == 0) moveTo(x(i), y(r.points)) else lineTo(x(i), y(r.points)) } }
                drawPath(path, ink, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            // Only the end of the trajectory gets a marker.
            drawCircle(ink, 3.dp.toPx(), Offset(x(records.lastIndex), y(records.last().points)))
        }
    }
}
