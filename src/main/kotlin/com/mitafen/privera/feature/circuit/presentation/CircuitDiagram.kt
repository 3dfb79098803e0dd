package com.mitafen.privera.feature.circuit.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.circuit.Circuit
import com.mitafen.privera.core.circuit.Group
import com.mitafen.privera.core.circuit.Part
import com.mitafen.privera.core.circuit.Resistor
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.designsystem.SubjectColors

// геометрия схемы
private const val BOX_W = 46f      // ширина прямоугольника резистора
private const val BOX_H = 16f      // высота прямоугольника резистора
private const val LEAD = 12f       // длина вывода с каждой стороны прямоугольника
private const val CELL_H = 66f     // высота клетки резистора вместе с подписями
private const val BUS = 14f        // отступ параллельной ветви от общей шины
private const val GAP = 6f         // зазор между параллельными ветвями
private const val TERMINAL = 22f   // отступ корня от краёв холста под терминалы A/B

/**
 * Поставить [part] с левым верхним углом в (x, y); вернуть прямоугольник и поддеревья.
 * Последовательная группа кладёт части в ряд, выравнивая их по вертикали; параллельная —
 * стопкой с зазором [GAP], ветви центрированы между шинами, отстоящими на [BUS].
 */
internal fun place(part: Part, x: Float, y: Float): Placed = when (part) {
    is Resistor -> Placed(part, Rect(x, y, x + BOX_W + 2 * LEAD, y + CELL_H), emptyList())
    is Group -> {
        // Each child is measured here, and `place` measures it again when it recurses. An empty
        // group has no parts, so `maxOf` throws; groups need at least one part.
        val sizes = part.parts.map { measure(it) }
        if (!part.parallel) {
            val height = sizes.maxOf { it.height }
            var cx = x
            val children = part.parts.mapIndexed { i, p ->
                val child = place(p, cx, y + (height - sizes[i].height) / 2)
                cx += sizes[i].width
                child
            }
            Placed(part, Rect(x, y, cx, y + height), children)
        } else {
            val width = sizes.maxOf { it.width }
            var cy = y
            val children = part.parts.mapIndexed { i, p ->
                val child = place(p, x + BUS + (width - sizes[i].width) / 2, cy)
                cy += sizes[i].height + GAP
                child
            }
            // `cy` ends one `GAP` past the last branch, so it is taken back. Two resistors give a
            // height of 66 + 6 + 66 = 138, matching `measure`.
            Placed(part, Rect(x, y, x + width + 2 * BUS, cy - GAP), children)
        }
    }
}

/** Измерить габарит части, чтобы разложить её без наложений. */
fun measure(part: Part): Size = when (part) {
    is Resistor -> Size(BOX_W + 2 * LEAD, CELL_H)
    is Group -> {
        val sizes = part.parts.map { measure(it) }
        // `sumOf` has no `Float` overload, so the widths are summed as `Double`.
        if (!part.parallel) Size(sizes.sumOf { it.width.toDouble() }.toFloat(), sizes.maxOf { it.height })
        else Size(sizes.maxOf { it.width } + 2 * BUS, sizes.sumOf { it.height.toDouble() }.toFloat() + GAP * (sizes.size - 1))
    }
}

/**
 * Id самой глубокой части под точкой [point]: резистора, а если точка не попала ни в одного
 * ребёнка — группы, в чьём прямоугольнике она лежит. Вне прямоугольника — `null`.
 */
internal fun hit(placed: Placed, point: Offset): Int? {
    // `Rect.contains` includes the left and top edges and excludes the right and bottom. A point
    // on the border between series siblings goes to the right-hand one.
    if (!placed.rect.contains(point)) return null
    if (placed.part is Resistor) return placed.part.id
    for (child in placed.children) {
        hit(child, point)?.let { return it }
    }
    // Reached when the point is inside this group but in none of its children, such as the space
    // beside a narrow branch.
    return placed.part.id
}

/** Все поставленные части поддерева в порядке pre-order. */
private fun all(placed: Placed): List<Placed> =
    listOf(placed) + placed.children.flatMap { all(it) }

/**
 * Схема участка как дерево, разложенное [place]. Резистор — горизонтальный прямоугольник
 * с номером над ним и сопротивлением под ним, параллельная группа — вертикальные шины
 * с проводами к каждой ветви. По краям рисуются терминалы A и B.
 *
 * Схема масштабируется под ширину экрана в пределах 0.6–1.5; если и так не умещается,
 * прокручивается по горизонтали.
 *
 * Тап выбирает резистор или группу под пальцем; тап мимо схемы или по самому корню
 * снимает выбор. Выбранный резистор закрашивается, выбранная группа обводится пунктиром.
 */
@Composable
fun CircuitDiagram(
    circuit: Circuit,
    ohms: Map<Int, String>,
    selected: Int?,
    colors: SubjectColors,
    onSelect: (Int?) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val ink = MaterialTheme.colorScheme.onSurface
    val muted = PriveraTheme.colors.muted
    val card = PriveraTheme.colors.card
    val labelStyle = MaterialTheme.typography.bodyMedium.copy(color = ink, fontFamily = PriveraTheme.text.formula.fontFamily)
    val valueStyle = MaterialTheme.typography.labelSmall.copy(color = muted, fontFamily = PriveraTheme.text.mono.fontFamily)
    // разложение зависит только от схемы
    val placed = remember(circuit) { place(circuit.root, TERMINAL, 6f) }
    // Placement starts at x = `TERMINAL`, so adding it again gives equal room for both terminals.
    val width = placed.rect.right + TERMINAL   // выход корня сам задаёт правую границу
    val height = placed.rect.bottom + 6f   // нижний отступ
    // описание схемы для TalkBack
    val description = remember(circuit) { describe(circuit) }

    BoxWithConstraints(Modifier.fillMaxWidth(), Alignment.Center) {
        // With a 360 dp width and a 300-unit diagram, the scale is 1.2. An 800-unit diagram gives
        // 0.45, which is clamped to 0.6.
        val scale = (maxWidth.value / width).coerceIn(0.6f, 1.5f)
        // This can be true only when the scale was clamped up to 0.6. At 0.6 the 800-unit diagram
        // is 480 dp, wider than 360, so it scrolls.
        val scrolls = width * scale > maxWidth.value
        Canvas(
            Modifier
                .then(if (scrolls) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
                .size((width * scale).dp, (height * scale).dp)
                .semantics { contentDescription = description }
                .pointerInput(circuit, scale) {
                    detectTapGestures { offset ->
                        // координаты пальца — в пикселях; переводим в координаты разложения
                        val point = Offset(offset.x / (scale * density), offset.y / (scale * density))
                        // тап по корню или мимо схемы снимает выбор
                        val picked = hit(placed, point)
                        // `hit` returns the root's id for any point inside the root but outside
                        // its children. That id is turned into `null` so such a tap clears the
                        // selection.
                        onSelect(if (picked != null && picked != circuit.root.id) picked else null)
                    }
                },
        ) {
            val s = scale * density
            scale(s, Offset.Zero) {
                drawCircuit(placed, circuit, selected, ink, colors, card)
                // терминалы A/B на уровне центра корня
                val mid = placed.rect.center.y
                listOf(TERMINAL / 2 to "A", width - TERMINAL / 2 to "B").forEach { (x, letter) ->
                    drawCircle(card, 3.5f, Offset(x, mid))
                    drawCircle(ink, 3.5f, Offset(x, mid), style = Stroke(1.2f))
                    val t = measurer.measure(letter, valueStyle.copy(color = ink))
                    // буква над терминалом
                    drawLabel(t, x, mid - 6f - t.size.height / density)
                }
                // провода от терминалов к краям корня
                drawLine(ink, Offset(14.5f, mid), Offset(placed.rect.left, mid), strokeWidth = 1.2f)
                // Both wires stop at the edge of the terminal circle. The 14.5 on the left is
                // `TERMINAL / 2` plus the 3.5 radius.
                drawLine(ink, Offset(placed.rect.right, mid), Offset(width - TERMINAL / 2 - 3.5f, mid), strokeWidth = 1.2f)
                // подписи — поверх рисунка, каждая у своего резистора
                all(placed).filter { it.part is Resistor }.forEach { p ->
                    val n = circuit.number(p.part.id)
                    val name = measurer.measure(listOf(Piece.Plain("R"), Piece.Sub(n.toString())).annotated(), labelStyle)
                    drawLabel(name, p.rect.center.x, p.rect.top + 2f)
                    // A missing or blank value is shown as "? Ом".
                    val ohm = ohms[p.part.id]?.takeIf(String::isNotBlank)?.plus(" Ом") ?: "? Ом"
                    val value = measurer.measure(ohm, valueStyle)
                    // The value's bottom is kept 4 units above the bottom of its cell.
                    drawLabel(value, p.rect.center.x, p.rect.bottom - 4f - value.size.height / density)
                }
            }
        }
    }
}

/** Нарисовать текст по центру [centerX] сверху [top], отменив масштаб плотности вокруг этой точки. */
private fun DrawScope.drawLabel(t: TextLayoutResult, centerX: Float, top: Float) {
    val inv = 1f / density
    // Text is laid out in pixels, and the outer `scale(s)` would apply density a second time.
    // Scaling by 1 / density about the anchor leaves only `scale`, so a label grows with the
    // diagram but is not doubled by density.
    scale(inv, Offset(centerX, top)) { drawText(t, topLeft = Offset(centerX - t.size.width / 2f, top)) }
}

/**
 * Рисует [p] и всё его дерево. Резистор — прямоугольник с выводами, выбранный закрашен
 * `colors.container`. Параллельный `Group` — вертикальные шины по краям, с проводом
 * к каждой ветви и точками узлов; последовательный — только свои части.
 */
private fun DrawScope.drawCircuit(
    p: Placed,
    circuit: Circuit,
    selected: Int?,
    ink: Color,
    colors: SubjectColors,
    card: Color,
) {
    val mid = p.rect.center.y
    when (val part = p.part) {
        is Resistor -> {
            // прямоугольник по центру клетки, выводы до её краёв
            val box = Rect(
                p.rect.center.x - BOX_W / 2, mid - BOX_H / 2,
                p.rect.center.x + BOX_W / 2, mid + BOX_H / 2,
            )
            drawLine(ink, Offset(p.rect.left, mid), Offset(box.left, mid), strokeWidth = 1.2f)
            drawLine(ink, Offset(box.right, mid), Offset(p.rect.right, mid), strokeWidth = 1.2f)
            // An explicit null check, so nothing is highlighted when `selected` is null.
            val chosen = selected != null && part.id == selected
            drawRect(
                color = if (chosen) colors.container else card,
                topLeft = box.topLeft, size = box.size,
            )
            drawRect(
                color = if (chosen) colors.content else ink,
                topLeft = box.topLeft, size = box.size,
                style = Stroke(width = if (chosen) 2.2f else 1.2f),
            )
        }
        is Group -> {
            if (part.parallel) {
                // вертикальные шины по краям группы
                val leftT = p.rect.left + BUS
                val rightT = p.rect.right - BUS
                // The buses run only between the first and last branch centres. An empty parallel
                // group would throw on `first()`.
                val top = p.children.first().rect.center.y
                val bottom = p.children.last().rect.center.y
                drawLine(ink, Offset(p.rect.left, mid), Offset(leftT, mid), strokeWidth = 1.2f)
                drawLine(ink, Offset(rightT, mid), Offset(p.rect.right, mid), strokeWidth = 1.2f)
                drawLine(ink, Offset(leftT, top), Offset(leftT, bottom), strokeWidth = 1.2f)
                drawLine(ink, Offset(rightT, top), Offset(rightT, bottom), strokeWidth = 1.2f)
                // провод от каждой ветви к обеим шинам
                p.children.forEach { child ->
                    val y = child.rect.center.y
                    drawLine(ink, Offset(leftT, y), Offset(child.rect.left, y), strokeWidth = 1.2f)
                    drawLine(ink, Offset(child.rect.right, y), Offset(rightT, y), strokeWidth = 1.2f)
                }
                // точки узлов на шинах
                drawCircle(ink, 2.2f, Offset(leftT, mid))
                drawCircle(ink, 2.2f, Offset(rightT, mid))
            }
            // Children are drawn after the buses and wires, so their fills cover any wire under
            // them. The selection frame comes after the children so it stays on top.
            p.children.forEach { drawCircuit(it, circuit, selected, ink, colors, card) }
            // выделенная группа — пунктирная обводка по всему её габариту
            if (selected != null && part.id == selected) {
                // Inflating by 3 keeps the dashes just outside the group's edge wires.
                val frame = p.rect.inflate(3f)
                drawRoundRect(
                    colors.content, topLeft = frame.topLeft, size = frame.size,
                    cornerRadius = CornerRadius(6f),
                    style = Stroke(1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 4f))),
                )
            }
        }
    }
}

/**
 * Плоское описание участка для TalkBack, включая вложенные группы в скобках.
 */
private fun describe(circuit: Circuit): String {
    fun text(part: Part): String = when (part) {
        is Resistor -> "R" + circuit.number(part.id)
        is Group -> part.parts.joinToString(
            if (part.parallel) " параллельно " else " последовательно с ",
        ) { if (it is Group) "(" + text(it) + ")" else text(it) }
    }
    return "Схема участка: " + text(circuit.root)
}
