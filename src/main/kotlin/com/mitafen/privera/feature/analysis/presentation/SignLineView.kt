/*
 * Draws a function's sign chart as a horizontal number line on a Compose canvas: the function name
 * on the left, an arrowed axis, evenly spaced points with labels below and optional
 * max/min/inflection captions above, and a thick colored segment plus a sign glyph for each
 * interval, or a faint hatch where the sign is null. SignLineView measures all text once per block
 * and style. It asks signLineWidth for the smallest width that keeps neighbouring labels apart and
 * scrolls horizontally when the container is narrower. pointX and intervalX share one spacing
 * rule, so segments, glyphs and icons line up with the points. For the monotony and convexity
 * kinds, a sloped arrow or a ∪/∩ arc is drawn under each signed interval.
 */
package com.mitafen.privera.feature.analysis.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mitafen.privera.components.annotated
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.withSymbols
import com.mitafen.privera.core.calculus.AnalysisBlock
import com.mitafen.privera.core.calculus.PointMark
import com.mitafen.privera.core.calculus.Sign
import com.mitafen.privera.core.calculus.SignLineKind
import com.mitafen.privera.designsystem.PriveraColors
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import kotlin.math.max

/**
 * Числова пряма знаків функції: вісь зі стрілкою, відзначені
 * точки/виколоті точки, знаки на проміжках, для опуклості — дуги.
 */
@Composable
internal fun SignLineView(
    block: AnalysisBlock.SignLine,
    highlighted: Boolean,
    symbolFont: FontFamily,
) {
    val measurer = rememberTextMeasurer()
    val colors = MaterialTheme.colorScheme
    val extra = PriveraTheme.colors
    // Highlighting sets ink, quiet and axis all to primary, so the whole chart appears in one
    // accent color.
    val ink = if (highlighted) colors.primary else colors.onSurface
    val quiet = if (highlighted) colors.primary else colors.onSurfaceVariant
    val axis = if (highlighted) colors.primary else extra.muted

    val mono = monoFamily()
    // Лейбли точок трохи дрібніші за основний текст формули.
    val axisStyle = PriveraTheme.text.formula.let { base ->
        base.copy(color = quiet, fontSize = base.fontSize * 0.8f, lineHeight = base.lineHeight * 0.8f)
    }
    val nameStyle = PriveraTheme.text.formula.copy(color = quiet)
    val captionStyle =
        PriveraTheme.text.overline.copy(color = ink, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp)
    val bodyStyle = PriveraTheme.text.formula
    val cardColor = extra.card
    val name = remember(block, nameStyle) {
        // Штрихи, `∪` і стрілка — зі шрифту символів.
        measurer.measure(withSymbols(mathText(block.function.annotated(), mono), symbolFont, "′″∪→"), nameStyle)
    }
    val labels = remember(block, axisStyle) {
        block.points.map { measurer.measure(mathText(it.label.annotated(), mono), axisStyle) }
    }
    val caption = remember(block, captionStyle) {
        block.points.map { p -> p.mark?.let { measurer.measure(markText(it), captionStyle) } }
    }
    // Each glyph's sign color is set in its measured style, which is why the color schemes are
    // among the keys. An entry stays null where the sign is null, and the drawing loop relies on
    // that.
    val dotGlyphs = remember(block, bodyStyle, colors, extra) {
        block.signs.map { s ->
            s?.let {
                measurer.measure(
                    text = if (it == Sign.PLUS) "+" else "−",
                    style = bodyStyle.copy(color = signColor(colors, extra, it)),
                )
            }
        }
    }

    // Мінімальна ширина, за якої підписи сусідніх точок не злипаються.
    val needed = with(LocalDensity.current) {
        val markGap = 16.dp.toPx()
        // Each point reserves the wider of its label and its caption, because both are centred on
        // the same x.
        signLineWidth(name.size.width.toFloat(), labels.mapIndexed { i, l ->
            max(l.size.width, caption[i]?.size?.width ?: 0)
        }.map { it.toFloat() }, markGap).toDp()
    }

    // Якщо місця замало — рядок прокручується, а не стискається.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The canvas takes the larger of the available and the required width; when the required
        // width is larger, the surrounding Box scrolls.
        val width = maxOf(maxWidth, needed)
        Box(Modifier.horizontalScroll(rememberScrollState())) {
        // Intervals need only the line and the glyphs; the other kinds get 28dp more for the
        // arrows and arcs drawn 40dp below the line.
        Canvas(Modifier.width(width).height(if (block.kind == SignLineKind.INTERVALS) 60.dp else 88.dp)) {
            val stroke = 1.5.dp.toPx()
            val lineY = 32.dp.toPx()
            val startX = name.size.width + 8.dp.toPx()
            val endX = size.width - 2.dp.toPx()
            val headLen = 6.dp.toPx()

            // Ім'я функції ліворуч.
            drawText(name, topLeft = androidx.compose.ui.geometry.Offset(0f, lineY - name.size.height / 2f))
            // Вісь зі стрілкою.
            drawLine(axis, Offset(startX, lineY), Offset(endX, lineY), stroke)
            drawLine(axis, Offset(endX - headLen, lineY - headLen / 2), Offset(endX, lineY), stroke)
            drawLine(axis, Offset(endX - headLen, lineY + headLen / 2), Offset(endX, lineY), stroke)

            val n = block.points.size
            // Points are spread up to the base of the arrowhead, not its tip. Example: with n=3 on
            // an axis from 0 to 100, the points land at 25, 50 and 75, and intervalX gives centres
            // 12.5, 37.5, 62.5 and 87.5.
            fun px(i: Int) = pointX(startX, endX - headLen, n, i)
            // Товсті відрізки кольором знаку.
            for (i in block.signs.indices) {
                // Interval i runs from point i−1 to point i; interval 0 starts at the axis start
                // and interval n stops at the arrowhead base. A null sign gets no colored segment
                // here and is hatched later.
                val sign = block.signs[i] ?: continue
                val x0 = if (i == 0) startX else px(i - 1)
                val x1 = if (i == n) endX - headLen else px(i)
                drawLine(signColor(colors, extra, sign), Offset(x0, lineY), Offset(x1, lineY), 3.5.dp.toPx())
            }
            // Точки: звичайна — заливка, виколота — контур на фоні картки.
            for (i in 0 until n) {
                val x = px(i)
                val r = 3.5.dp.toPx()
                // Segments are drawn before the points so the points cover them. An excluded point
                // is filled with the card color before its outline is drawn, which blanks the axis
                // and segment inside the ring.
                if (block.points[i].excluded) {
                    drawCircle(cardColor, r, Offset(x, lineY))
                    drawCircle(ink, r, Offset(x, lineY), style = Stroke(stroke))
                } else {
                    drawCircle(ink, r, Offset(x, lineY))
                }
                // Лейбли під точками, мітки над ними.
                drawText(labels[i], topLeft = Offset(x - labels[i].size.width / 2f, lineY + 6.dp.toPx()))
                caption[i]?.let {
                    // The caption's bottom edge sits 6dp above the line, mirroring the label 6dp
                    // below.
                    drawText(it, topLeft = Offset(x - it.size.width / 2f, lineY - 6.dp.toPx() - it.size.height))
                }
            }
            // Знаки проміжків і значки поведінки функції.
            for (i in block.signs.indices) {
                val sign = block.signs[i]
                val x0 = if (i == 0) startX else px(i - 1)
                val x1 = if (i == n) endX - headLen else px(i)
                val cx = intervalX(startX, n, endX - headLen, i)
                if (sign == null) {
                    // Невизначений знак — бліда штриховка.
                    val pitch = 6.dp.toPx()
                    val amp = 6.dp.toPx()
                    val wavy = axis.copy(alpha = 0.38f)
                    var x = x0 + pitch
                    var drawn = false
                    // Strokes start one pitch in from x0 and continue only while a stroke's top
                    // end stays more than a pitch before x1. Example with pitch and amp of 6dp on
                    // a 14dp interval: x is 6dp, and 6+3=9 is not below 8, so nothing is drawn and
                    // the fallback below applies.
                    while (x + amp / 2 < x1 - pitch) {
                        drawLine(
                            color = wavy,
                            start = Offset(x, lineY),
                            end = Offset(x + amp / 2, lineY - amp),
                            strokeWidth = stroke,
                        )
                        x += pitch
                        drawn = true
                    }
                    // На вузькому проміжку — хоча б один штрих посередині.
                    if (!drawn) {
                        val mx = (x0 + x1) / 2
                        drawLine(
                            color = wavy,
                            start = Offset(mx - amp / 4, lineY),
                            end = Offset(mx + amp / 4, lineY - amp),
                            strokeWidth = stroke,
                        )
                    }
                } else {
                    // These glyphs are non-null here because dotGlyphs was built from the same
                    // signs list, and only null signs give null glyphs.
                    drawText(dotGlyphs[i]!!, topLeft = Offset(cx - dotGlyphs[i]!!.size.width / 2f, lineY - 4.dp.toPx() - dotGlyphs[i]!!.size.height))
                    val tie = 10.dp.toPx()
                    val curveY = lineY + 40.dp.toPx()
                    when (block.kind) {
                        SignLineKind.MONOTONY -> {
                            // Screen y grows downward, so for PLUS the point a sits below b and
                            // the arrow rises; for MINUS it falls. Each end is tie to one side of
                            // cx and tie/2 off curveY.
                            val a = Offset(cx - tie, if (sign == Sign.PLUS) curveY + tie / 2 else curveY - tie / 2)
                            val b = Offset(cx + tie, if (sign == Sign.PLUS) curveY - tie / 2 else curveY + tie / 2)
                            // Похила стрілка: плюс — вгору, мінус — вниз.
                            drawLine(quiet, a, b, stroke)
                            // The unit direction and its perpendicular build the two head strokes.
                            // Each stroke goes back head px along the shaft and 0.6·head sideways.
                            val dir = (b - a) / (b - a).getDistance()
                            val perp = Offset(-dir.y, dir.x)
                            val head = 5.dp.toPx()
                            drawLine(quiet, b, b - dir * head + perp * (head * 0.6f), stroke)
                            drawLine(quiet, b, b - dir * head - perp * (head * 0.6f), stroke)
                        }
                        SignLineKind.CONVEXITY -> {
                            // Плюс — дуга ∪, мінус — дуга ∩.
                            val r = tie * 0.6f
                            // Arc angles run clockwise from 3 o'clock, so starting at 0° for 180°
                            // draws the lower half (∪), and starting at 180° draws the upper half
                            // (∩). Shifting the centre by r/2 places the visible half between
                            // curveY−r/2 and curveY+r/2 in both cases.
                            val y0 = if (sign == Sign.PLUS) curveY - r / 2 else curveY + r / 2
                            val start = if (sign == Sign.PLUS) 0f else 180f
                            drawArc(
                                color = quiet,
                                startAngle = start,
                                sweepAngle = 180f,
                                useCenter = false,
                                topLeft = Offset(cx - tie, y0 - r),
                                size = Size(tie * 2, r * 2),
                                style = Stroke(stroke),
                            )
                        }
                        SignLineKind.INTERVALS -> { /* для інтервалів — лише знаки */ }
                    }
                }
            }
        }
        }
    }
}

/**
 * Gives the caption text for each point mark; the when covers all three marks, so no else branch
 * is needed.
 */
private fun markText(mark: PointMark): String = when (mark) {
    PointMark.MAX -> "max"
    PointMark.MIN -> "min"
    PointMark.INFLECTION -> "перегиб"
}

/**
 * Мінімальна ширина рядка: ім'я з відступом, а далі на кожен проміжок —
 * найширший підпис точки і відступ.
 */
internal fun signLineWidth(name: Float, labels: List<Float>, markGap: Float): Float {
    // n points form n+1 intervals, and each is sized as the widest label plus the gap. Example: a
    // name of 40, labels [20, 30] and a gap of 16 give 40+16+3×(30+16)=194. With no points, the
    // max falls back to 0, which leaves one interval as wide as the gap.
    return name + markGap + (labels.size + 1).toFloat() * ((labels.maxOrNull() ?: 0f) + markGap)
}

/** X і-ї точки на осі (рівний розподіл точок по довжині осі). */
private fun pointX(start: Float, end: Float, n: Int, i: Int): Float =
    start + (end - start) * (i + 1) / (n + 1)

/** X центру інтервалу між точками (крайні інтервали — до початку/кінця осі). */
private fun intervalX(start: Float, n: Int, end: Float, i: Int): Float =
    ((if (i == 0) start else pointX(start, end, n, i - 1)) +
        (if (i == n) end else pointX(start, end, n, i))) / 2

/**
 * PLUS maps to the primary color and every other sign to the attention color, for both the
 * segments and the glyphs.
 */
private fun signColor(colors: ColorScheme, extra: PriveraColors, sign: Sign): Color =
    if (sign == Sign.PLUS) colors.primary else extra.attention
