/*
 * Draws the two lines of a two-equation linear system on a square chart centred on the given
 * solution point, or on the origin when there is none. A visible half-width in world units is
 * chosen first and then a grid step. Inside the Canvas one pixels-per-unit scale serves both axes,
 * so lines keep their true angles. Layers are painted as grid with tick labels, then axes, then
 * the two lines clipped to the frame, then the point marker and its label, so each layer covers
 * the ones before it.
 */
package com.mitafen.privera.feature.linsys.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.linsys.Line

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.round

@Composable
internal fun LinesView(
    lines: Pair<Line, Line>,
    solution: Pair<Double, Double>?,
    label: String?,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    val firstColor = PriveraTheme.colors.math.content
    val secondColor = MaterialTheme.colorScheme.onSurface
    val axisColor = MaterialTheme.colorScheme.onSurfaceVariant
    val gridColor = PriveraTheme.colors.hairline
    val labelColor = PriveraTheme.colors.muted
    val background = PriveraTheme.colors.card
    val tickStyle =
        MaterialTheme.typography.labelSmall.copy(color = labelColor, fontFamily = PriveraTheme.text.mono.fontFamily)
    val pointLabelStyle = PriveraTheme.text.mono.copy(color = firstColor)

    // With no solution the window centres on the origin; the point marker and its label are
    // skipped further down.
    val (cx, cy) = solution ?: Pair(0.0, 0.0)
    // Видимая полуширина (мировые ед.): базовое окно ±5; если точка в пределах ±15, расширяем окно, чтобы она попала в кадр.
    var half = 5.0
    // The window is always centred on (cx, cy), so this widening only matters for pulling the
    // origin and its axes into view. Example: (8, −2) gives max(5, 8 + 1.5) = 9.5. When either
    // coordinate is 15 or more, half stays 5 and the axes fall outside the frame.
    if (abs(cx) < 3 * half && abs(cy) < 3 * half) {
        half = max(half, max(abs(cx), abs(cy)) + 1.5)
    }
    // The step picked next is the first of 1, 2, 5, 10 or 20 that gives at most six grid intervals
    // per half-window. Example: half 9.5 fails with 1 (9.5 intervals) and takes 2 (4.75).
    half = half.coerceAtMost(60.0)
    // Шаг сетки: ≤6 интервалов на полуокно.
    val step = listOf(1.0, 2.0, 5.0, 10.0, 20.0).first { half / it <= 6.0 }
    // Кадр строго 1:1 — 1 мировая единица = одинаковое число пикселей по x и y (линии под 45° не искажаются),
    // центр в центре, поля по периметру. scale ОБЩАЯ для x и y.
    val chartModifier =
        modifier
            .widthIn(max = 380.dp) // квадрат не шире 380
            .fillMaxWidth()
            .aspectRatio(1f)

    // описание для TalkBack — запоминается по label
    val graphSemantics: SemanticsPropertyReceiver.() -> Unit =
        remember(label) {
            { contentDescription = "Прямые системы" + (if (label != null) ", пересечение $label" else "") }
        }

    // The semantics lambda is remembered per label, so it is rebuilt only when the label text
    // changes.
    Canvas(modifier = chartModifier.semantics(properties = graphSemantics)) {
        val pad = 6.dp.toPx()
        val side = size.minDimension - 2 * pad
        // Example: a 300 px square with 6 dp ≈ 15 px padding gives side 270 px; with half 5 that
        // is 27 px per world unit.
        val scale = side / (2 * half).toFloat() // px на мировую единицу

        // Both maps send the window's lower or left edge to the far side of the frame. mapY is
        // inverted so larger y is drawn higher, and cy + half lands on the top padding.
        fun mapX(x: Double) = (pad + (x - (cx - half)) * scale).toFloat()
        fun mapY(y: Double) = (pad + (cy + half - y) * scale).toFloat()

        // Both start values are the first multiple of step at or past the window's low edge, so
        // grid lines sit on round values.
        val x0 = ceil((cx - half) / step) * step
        val y0 = ceil((cy - half) / step) * step
        // Положение осей вычисляем ДО сетки — подписи ставим рядом с осями, не выходя за кадр.
        val axisFxRaw = mapY(0.0).coerceIn(pad, pad + side)
        // The axis positions are clamped into the frame, so tick labels stay on an edge even when
        // the real axis is off-screen.
        val axisFyRaw = mapX(0.0).coerceIn(pad, pad + side)

        // Сетка с подписями: x — под осью x, y — справа от оси y; подпись прижимается к краю кадра,
        // чтобы не вылезать за него. У нуля подписи нет.
        var j = x0
        // The 1e-9 tolerance keeps the last grid line when repeated floating additions land just
        // past the right edge.
        while (j <= cx + half + 1e-9) {
            drawLine(gridColor, Offset(mapX(j), pad), Offset(mapX(j), pad + side), strokeWidth = 1.dp.toPx())
            // Zero gets no label, because the crossing axes already mark it there.
            if (abs(j) > 1e-9) {
                val m = measurer.measure(number(j), tickStyle)
                drawText(
                    m,
                    topLeft = Offset(mapX(j) - m.size.width / 2f, (axisFxRaw + 2.dp.toPx()).coerceAtMost(pad + side - m.size.height)),
                )
            }
            j += step
        }
        var i = y0
        while (i <= cy + half + 1e-9) {
            drawLine(gridColor, Offset(pad, mapY(i)), Offset(pad + side, mapY(i)), strokeWidth = 1.dp.toPx())
            if (abs(i) > 1e-9) {
                val m = measurer.measure(number(i), tickStyle)
                drawText(
                    m,
                    topLeft =
                        Offset(
                            (axisFyRaw + 3.dp.toPx()).coerceAtMost(pad + side - m.size.width),
                            mapY(i) - m.size.height / 2f,
                        ),
                )
            }
            i += step
        }

        // Оси.
        if (0.0 in (cy - half)..(cy + half)) {
            // An axis is drawn only when zero lies inside the visible range, unlike the clamped
            // label positions above.
            drawLine(
                axisColor,
                Offset(pad, mapY(0.0)),
                Offset(pad + side, mapY(0.0)),
                strokeWidth = 1.5f.dp.toPx(),
            )
        }
        if (0.0 in (cx - half)..(cx + half)) {
            drawLine(
                axisColor,
                Offset(mapX(0.0), pad),
                Offset(mapX(0.0), pad + side),
                strokeWidth = 1.5f.dp.toPx(),
            )
        }

        // Clipping trims the plot lines to the frame; their endpoints are deliberately placed
        // outside it.
        clipRect(left = pad, top = pad, right = pad + side, bottom = pad + side) {
            fun drawPlotLine(
                l: Line,
                color: Color,
            ) {
                // A near-zero b means the line is vertical at x = c / a, so it is drawn as a
                // full-height segment.
                if (abs(l.b) < 1e-12) {
                    val xv = l.c / l.a
                    drawLine(color, Offset(mapX(xv), pad), Offset(mapX(xv), pad + side), strokeWidth = 2.5f.dp.toPx())
                } else {
                    // Otherwise y = (c − a·x) / b is evaluated one unit beyond each side of the
                    // window, so the segment spans the whole frame before clipping.
                    val a = cx - half - 1
                    val b = cx + half + 1
                    drawLine(
                        color,
                        Offset(mapX(a), mapY((l.c - l.a * a) / l.b)),
                        Offset(mapX(b), mapY((l.c - l.a * b) / l.b)),
                        strokeWidth = 2.5f.dp.toPx(),
                    )
                }
            }
            // The second line is drawn first, so the first line stays on top where the two
            // overlap.
            drawPlotLine(lines.second, secondColor)
            drawPlotLine(lines.first, firstColor)
        }
        // Точка пересечения: диск с шайбой цвета карточки, подпись на подложке.
        if (solution != null) {
            val p = Offset(mapX(cx), mapY(cy))
            drawCircle(firstColor, radius = 6.dp.toPx(), center = p)
            // The smaller disc in the card colour turns the filled dot into a ring.
            drawCircle(background, radius = 2.5f.dp.toPx(), center = p) // шайба цвета карточки
            if (label != null) {
                val lm = measurer.measure(label, pointLabelStyle)
                val lTopLeft = Offset(p.x + 8.dp.toPx(), p.y - lm.size.height - 4.dp.toPx())
                val box =
                    Rect(
                        lTopLeft.x - 2.dp.toPx(),
                        lTopLeft.y,
                        lTopLeft.x + lm.size.width + 2.dp.toPx(),
                        lTopLeft.y + lm.size.height,
                    )
                // The card-coloured backing rectangle goes down before the text, hiding grid and
                // lines behind the label; it extends 2 dp past the text on each side.
                drawRect(
                    color = background,
                    topLeft = box.topLeft,
                    size = box.size,
                )
                drawText(lm, topLeft = lTopLeft)
            }
        }
    }
}

// Число с одним знаком после запятой, десятичная запятая и типографский минус.
private fun number(x: Double): String {
    // Rounds to one decimal place; kotlin.math.round sends ties to the even neighbour, so 2.25
    // becomes 2.2.
    val r = round(x * 10) / 10
    val whole = r == floor(r)
    // Whole values drop the fraction through toLong, and others swap the point for a comma.
    // Example: −2.5 becomes "−2,5" with the typographic minus, while 3.0 becomes "3".
    val text = if (whole) r.toLong().toString() else r.toString().replace('.', ',')
    return text.replace("-", "\u2212")
}
