/*
 * Draws a function sketch with Compose. The composable chooses between the given sketch and its
 * squared variant, measures tick and mark labels once per drawn sketch, and sizes a plot field
 * from the available width. It then paints the grid, axes, label backdrops, asymptotes, curves,
 * the tapped point and the marks on one Canvas. A GraphFrame built from the drawn sketch and the
 * computed insets maps graph coordinates to pixels, for both drawing and tap picking. The tap
 * result lives in `picked`, which resets when the drawn sketch changes. A hint line and an
 * optional scale row with a toggle chip sit under the canvas.
 */
package com.mitafen.privera.components.graph

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.withSymbols
import com.mitafen.privera.core.graph.Asymptote
import com.mitafen.privera.core.graph.GraphMark
import com.mitafen.privera.core.graph.GraphMarkKind
import com.mitafen.privera.core.graph.GraphPoint
import com.mitafen.privera.core.graph.GraphSketch
import com.mitafen.privera.core.graph.squared

/**
 * Чертёж графика — Canvas + осевая сетка + подписи + отметки.
 * Other names: data for [sketch], showSquareGraph for [square], onShowSquareGraphChange for [onSquareChange].
 */
@Composable
fun GraphView(
    sketch: GraphSketch? = null,
    square: Boolean = false,
    onSquareChange: ((Boolean) -> Unit)? = null,
    data: GraphSketch? = null,
    showSquareGraph: Boolean = false,
    onShowSquareGraphChange: ((Boolean) -> Unit)? = null,
) {
    // Each pair of parameters is merged: the first non-null sketch wins, and with neither the
    // composable emits nothing. The square flag is on if either flag is set, and the first
    // non-null callback is used.
    val sketch = sketch ?: data ?: return
    val square = square || showSquareGraph
    val onSquareChange = onSquareChange ?: onShowSquareGraphChange
    // Вариант «в клеточку» нужен, только если масштаб по осям ещё не одинаковый.
    val squaredSketch = remember(sketch) { if (sketch.sameScale) null else sketch.squared() }
    // The square flag only matters when a squared variant exists; a sketch that already has the
    // same scale is drawn as is, even with the flag on.
    val drawn = if (square && squaredSketch != null) squaredSketch else sketch

    val colors = MaterialTheme.colorScheme
    val textMeasurer = rememberTextMeasurer()
    val privera = PriveraTheme.colors

    val gridLabelStyle = PriveraTheme.text.overline.copy(
        color = privera.muted,
        letterSpacing = 0.sp,
    )
    val markLabelStyle = PriveraTheme.text.overline.copy(
        color = colors.onSurface,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.sp,
    )
    val mathFont = PriveraTheme.text.mono.fontFamily ?: FontFamily.Monospace

    // Замеры подписей не зависят от размера холста — считаем один раз на чертёж.
    val yTickMeasures = remember(drawn, gridLabelStyle) {
        // Measures keep the order of drawn.yTicks, so the drawing loop finds each tick by the same
        // index.
        drawn.yTicks.map { textMeasurer.measure(it.label, gridLabelStyle) }
    }
    val xTickMeasures = remember(drawn, gridLabelStyle) {
        drawn.xTicks.map { textMeasurer.measure(it.label, gridLabelStyle) }
    }
    val markMeasures = remember(drawn, markLabelStyle) {
        // Kinds without text yield null entries, which keeps the list index-aligned with
        // drawn.marks for the top inset, the backdrops and the labels.
        drawn.marks.map { mark -> markText(mark.kind)?.let { textMeasurer.measure(it, markLabelStyle) } }
    }
    // The highlighted segment uses its two ends plus every sampled curve x strictly between them,
    // evaluated through graphValue, and drops non-finite values. For example, segment (0, 2) with
    // sampled x values -1, 0.5, 1.5 and 3 gives x values 0, 0.5, 1.5 and 2.
    val segmentCurve = remember(drawn) {
        drawn.segment?.let { (x0, x1) ->
            buildList {
                add(x0)
                addAll(drawn.curve.flatten().map { it.x }.filter { it > x0 && it < x1 })
                add(x1)
            }.map { x -> GraphPoint(x, graphValue(drawn, x)) }
                .filter { it.y.isFinite() }
        }
    }
    // Keyed on drawn, so switching the squared view or getting a new sketch clears a point picked
    // in the old frame.
    var picked by remember(drawn) { mutableStateOf<Picked?>(null) }

    // Текстовый эквивалент чертежа для скринридера.
    val description = remember(drawn) { graphDescription(drawn) }
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val containerWidth = with(density) { maxWidth.toPx() }
        val maxYTickWidth = yTickMeasures.maxOfOrNull { it.size.width } ?: 0
        // The left inset is the widest y label plus 6 dp; the label is drawn 4 dp left of the
        // field, which leaves 2 dp at the canvas edge.
        val plotLeftInset = with(density) { maxYTickWidth + 6.dp.toPx() }
        val plotRightInset = with(density) { 8.dp.toPx() }
        val maxHorizontalLabelHeight = markMeasures.maxOfOrNull { it?.size?.height ?: 0 } ?: 0
        // Сверху оставляем место под самую высокую подпись отметки.
        val plotTopInset = with(density) {
            // With no mark labels, 16 dp is used instead.
            if (maxHorizontalLabelHeight > 0) maxHorizontalLabelHeight + 4.dp.toPx() else 16.dp.toPx()
        }

        val plotWidth = containerWidth - plotLeftInset - plotRightInset
        // The field height is fixed at 60% of its width, so the canvas height follows the
        // container: a 300 px wide field is 180 px tall.
        val plotHeight = (plotWidth * 0.6).toFloat()
        val maxXTickHeight = xTickMeasures.maxOfOrNull { it.size.height } ?: 0
        // X labels sit 2 dp below the field, so the bottom inset is the tallest x label plus 2 dp,
        // or 18 dp when there are no ticks.
        val plotBottomInset = with(density) { if (maxXTickHeight > 0) maxXTickHeight + 2.dp.toPx() else 18.dp.toPx() }

        val frame = GraphFrame(drawn, plotLeftInset, plotTopInset, plotWidth, plotHeight)
        // The pointerInput block below restarts only when drawn or plotWidth change; reading the
        // frame through this state lets taps use the latest insets.
        val currentFrame by rememberUpdatedState(frame)
        val canvasHeightDp = with(density) { (plotTopInset + plotHeight + plotBottomInset).toDp() }
        val markRadius = with(density) { 4.dp.toPx() }
        val labelGap = with(density) { 2.dp.toPx() }

        Column {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(canvasHeightDp)
                    .semantics { this.contentDescription = description }
                    .pointerInput(drawn, plotWidth) {
                        // Whatever pick returns replaces the selection, so a null result clears
                        // it; 12 dp is the tap tolerance passed in.
                        detectTapGestures { offset -> picked = pick(currentFrame, offset, 12.dp.toPx()) }
                    },
            ) {
                val hairWidth = 1.dp.toPx()

                xTickMeasures.forEachIndexed { i, result ->
                    val x = frame.px(drawn.xTicks[i].value)
                    drawLine(privera.hairline, Offset(x, plotTopInset), Offset(x, plotTopInset + plotHeight), hairWidth)
                    // Each x label is centred under its grid line, 2 dp below the field.
                    drawText(result, topLeft = Offset(x - result.size.width / 2f, plotTopInset + plotHeight + 2.dp.toPx()))
                }
                yTickMeasures.forEachIndexed { i, result ->
                    val y = frame.py(drawn.yTicks[i].value)
                    // Линия сетки рисуется всегда, подпись — только если помещается.
                    drawLine(privera.hairline, Offset(plotLeftInset, y), Offset(plotLeftInset + plotWidth, y), hairWidth)
                    if (yLabelFits(y, result.size.height, plotTopInset + plotHeight)) {
                        // The y label is vertically centred on its line and ends 4 dp left of the
                        // field.
                        drawText(result, topLeft = Offset(plotLeftInset - 4.dp.toPx() - result.size.width, y - result.size.height / 2f))
                    }
                }

                // Оси — только когда ноль внутри диапазона.
                if (drawn.yMin <= 0.0 && 0.0 <= drawn.yMax) {
                    val y0 = frame.py(0.0)
                    drawLine(colors.onSurfaceVariant, Offset(plotLeftInset, y0), Offset(plotLeftInset + plotWidth, y0), strokeWidth = 1.5.dp.toPx())
                }
                if (drawn.xMin <= 0.0 && 0.0 <= drawn.xMax) {
                    val x0 = frame.px(0.0)
                    drawLine(colors.onSurfaceVariant, Offset(x0, plotTopInset), Offset(x0, plotTopInset + plotHeight), strokeWidth = 1.5.dp.toPx())
                }

                // Фоновая плашка под каждую подпись отметки.
                drawn.marks.forEachIndexed { index, mark ->
                    val measure = markMeasures[index] ?: return@forEachIndexed
                    // Backdrops are drawn after the grid and axes but before the curves, so they
                    // hide grid lines behind labels while curves still pass over them. The text
                    // itself comes last.
                    drawRect(
                        privera.card,
                        topLeft = labelTopLeft(frame, drawn, markRadius, labelGap, mark, measure.size.width, measure.size.height),
                        size = Size(measure.size.width.toFloat(), measure.size.height.toFloat()),
                    )
                }

                // Асимптоты, кривые и выбранная точка — только внутри поля.
                clipRect(plotLeftInset, plotTopInset, plotLeftInset + plotWidth, plotTopInset + plotHeight) {
                    // A band of 10% of the field height is handed to clipToField as its margin for
                    // both curves and oblique asymptotes.
                    val fieldEdgeMargin = plotHeight * 0.1f
                    val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
                    // Converts points to screen offsets, lets clipToField split them into pieces,
                    // and strokes each piece as a polyline in the primary colour.
                    fun drawSegmented(points: List<GraphPoint>, width: Float) {
                        val screen = points.map { Offset(frame.px(it.x), frame.py(it.y)) }
                        clipToField(screen, plotTopInset, plotTopInset + plotHeight, fieldEdgeMargin)
                            .forEach { drawPath(path(it), colors.primary, style = Stroke(width)) }
                    }

                    drawn.asymptotes.forEach { asymptote ->
                        when (asymptote) {
                            is Asymptote.Vertical -> {
                                val x = frame.px(asymptote.x)
                                drawLine(
                                    colors.outline,
                                    Offset(x, plotTopInset),
                                    Offset(x, plotTopInset + plotHeight),
                                    strokeWidth = hairWidth,
                                    pathEffect = dash,
                                )
                            }
                            is Asymptote.Line -> {
                                // The line y = kx + b is evaluated at both ends of the x range,
                                // giving two points. After clipping, each piece is drawn from its
                                // first point to its last.
                                val unclipped = listOf(drawn.xMin, drawn.xMax).map { x ->
                                    Offset(frame.px(x), frame.py(asymptote.k * x + asymptote.b))
                                }
                                clipToField(unclipped, plotTopInset, plotTopInset + plotHeight, fieldEdgeMargin).forEach { segment ->
                                    drawLine(
                                        colors.outline,
                                        segment.first(),
                                        segment.last(),
                                        strokeWidth = hairWidth,
                                        pathEffect = dash,
                                    )
                                }
                            }
                        }
                    }
                    // Curve runs are drawn 2 dp wide; the segment follows at 4 dp, so it is
                    // painted over the same stretch of curve.
                    drawn.curve.forEach { run -> drawSegmented(run, 2.dp.toPx()) }
                    segmentCurve?.let { run -> drawSegmented(run, 4.dp.toPx()) }
                    // The picked point is drawn inside the clip, so a point outside the field does
                    // not show.
                    picked?.let { point ->
                        drawCircle(colors.onSurface, radius = 5.dp.toPx(), center = Offset(frame.px(point.x), frame.py(point.y)))
                    }
                }

                // Marks and their labels are drawn after the clip block, so a mark on the field
                // edge is not cut in half.
                drawn.marks.forEachIndexed { index, mark ->
                    // Конец отрезка, совпавший с другой отметкой, прячется под ней.
                    if (mark.kind == GraphMarkKind.SEGMENT_END && drawn.marks.any { it.kind != GraphMarkKind.SEGMENT_END && it.x == mark.x && it.y == mark.y }) {
                        return@forEachIndexed
                    }
                    val center = Offset(frame.px(mark.x), frame.py(mark.y))
                    // Filled dots are used for every kind except SEGMENT_END and HOLE, which get
                    // the hollow style.
                    if (mark.kind != GraphMarkKind.SEGMENT_END && mark.kind != GraphMarkKind.HOLE) {
                        drawCircle(color = colors.primary, radius = markRadius, center = center)
                    } else {
                        // полый кружок: заливка фоном карточки и контур
                        drawCircle(color = privera.card, radius = markRadius, center = center)
                        drawCircle(color = colors.primary, radius = markRadius, center = center, style = Stroke(width = 1.5.dp.toPx()))
                    }
                    // Only kinds with text from markText have a measure here, so unlabeled marks
                    // stop after the dot.
                    val measured = markMeasures[index] ?: return@forEachIndexed
                    drawText(
                        measured,
                        topLeft = labelTopLeft(frame, drawn, markRadius, labelGap, mark, measured.size.width, measured.size.height),
                    )
                }
            }

            // Подсказка под графиком: выбранная точка или приглашение коснуться.
            val hint = picked?.label ?: "Коснитесь графика, чтобы увидеть точку"
            // minLines = 2 keeps the text height the same whether it shows the invitation or a
            // picked label, so the layout does not jump on tap.
            Text(
                withSymbols(AnnotatedString(hint), mathFont, "≠∞π∈"),
                style = MaterialTheme.typography.bodySmall,
                color = if (picked != null) colors.onSurface else colors.onSurfaceVariant,
                minLines = 2,
            )

            // Строка о масштабе осей и переключатель «в клеточку»; скрыта, когда
            // масштаб одинаковый и переключать нечего.
            val toggle = onSquareChange?.takeIf { squaredSketch != null }
            // The row appears either to warn that the axes differ in scale or to offer the toggle.
            // When the original sketch already has the same scale, there is no squared variant and
            // no toggle, so the row is hidden.
            if (!drawn.sameScale || toggle != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (drawn.sameScale) "Масштаб 1:1 — форма кривой настоящая" else "Масштаб по осям разный",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                    )
                    if (toggle != null) {
                        // The chip holds no state of its own: it reports the negated flag, and the
                        // caller must pass the new value back through square or showSquareGraph.
                        FilterChip(
                            selected = square,
                            onClick = { toggle(!square) },
                            label = { Text("В клеточку") },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = colors.onSurface,
                                selectedLabelColor = colors.surface,
                            ),
                        )
                    }
                }
            }
        }
    }
}

// Подпись отметки; у концов отрезка, выколотых, краевых и отдельных точек подписи нет.
private fun markText(kind: GraphMarkKind): String? = when (kind) {
    // Marks with no text here get no label and no backdrop, and they take no room in the top
    // inset.
    GraphMarkKind.MAX -> "max"
    GraphMarkKind.MIN -> "min"
    GraphMarkKind.INFLECTION -> "перегиб"
    GraphMarkKind.VERTEX -> "вершина"
    GraphMarkKind.SEGMENT_END,
    GraphMarkKind.HOLE,
    GraphMarkKind.EDGE,
    GraphMarkKind.POINT,
    -> null
}

/**
 * The first point starts the path and each later one adds a straight segment; an empty list gives
 * an empty path.
 */
private fun path(points: List<Offset>): Path = Path().apply {
    points.forEachIndexed { index, point ->
        if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
    }
}

/**
 * Both the backdrop and the text call this with the same arguments, so the rectangle lies exactly
 * under the label.
 */
private fun labelTopLeft(
    frame: GraphFrame,
    graph: GraphSketch,
    markRadius: Float,
    labelGap: Float,
    mark: GraphMark,
    textWidth: Int,
    textHeight: Int,
): Offset {
    // The label is centred horizontally on the mark and placed either above or below it, with
    // markRadius plus labelGap between the dot and the text.
    val center = Offset(frame.px(mark.x), frame.py(mark.y))
    // Под точкой — у минимума и у вершины, за которой функция растёт.
    val isBelow = mark.kind == GraphMarkKind.MIN ||
        (mark.kind == GraphMarkKind.VERTEX && graph.function.valueAt(mark.x + (graph.xMax - graph.xMin) / 4) > mark.y)
    val top = if (isBelow) center.y + markRadius + labelGap else center.y - markRadius - labelGap - textHeight
    // The text width is halved as a float, so odd widths centre on a half pixel.
    return Offset(center.x - textWidth / 2f, top)
}
