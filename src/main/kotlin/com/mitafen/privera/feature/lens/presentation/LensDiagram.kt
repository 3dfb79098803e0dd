package com.mitafen.privera.feature.lens.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.lens.LensKind
import com.mitafen.privera.core.lens.LensScene

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Охват сцены по осям для перевода в пиксели. */
private fun LensScene.frame(): Frame = Frame(xMin, xMax, yMax)

/**
 * Чертёж линзы: оптическая ось идёт горизонтально, линза стоит вертикально.
 *
 * Предмет можно тянуть пальцем по оси слева от линзы; новая координата
 * уходит в onDrag.
 */
@Composable
fun LensDiagram(
    scene: LensScene,
    /** Текущий шаг построения: видны шаги не позже него; null — видны все. */
    step: Int?,
    onDrag: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ink = MaterialTheme.colorScheme.onSurface
    val muted = PriveraTheme.colors.muted
    val hairline = PriveraTheme.colors.hairline
    val accent = PriveraTheme.colors.physics.content

    val labelMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = muted)

    // Актуальные сцена и обработчик для жеста: pointerInput живёт на ключе Unit.
    // На время перетаскивания масштаб оси замораживается, чтобы он не ездил
    // под пальцем.
    val currentScene by rememberUpdatedState(scene)
    val currentOnDrag by rememberUpdatedState(onDrag)
    // Holds the Frame captured at drag start. It is null when no drag is active, and then the
    // scale follows the current scene.
    var frozen by remember { mutableStateOf<Frame?>(null) }

    Canvas(
        modifier
            .fillMaxWidth()
            .height(220.dp)
            .semantics { contentDescription = "Чертёж: линза, лучи и изображение предмета" }
            // Пустой обработчик тапов: тапы по чертежу поглощаются.
            .pointerInput(Unit) { detectTapGestures(onTap = {}) }
            .pointerInput(Unit) {
                // change.position is not clamped. A finger dragged past either edge still maps to
                // x outside [xMin, xMax].
                detectHorizontalDragGestures(
                    onDragStart = { frozen = currentScene.frame() },
                    onDragEnd = { frozen = null },
                    onDragCancel = { frozen = null },
                ) { change, _ ->
                    val base = frozen ?: currentScene.frame()
                    // Inverse of pixelX. With xMin = -30, xMax = 30 and a 600 px width, a finger
                    // at 150 px maps to -30 + 150/600 * 60 = -15.
                    val x = base.xMin + change.position.x / size.width * (base.xMax - base.xMin)
                    // Предмет тянется только слева от линзы.
                    if (x < 0.0) currentOnDrag(x)
                }
            },
    ) {
        // Масштаб берём из сцены; во время перетаскивания — зафиксированный в его начале.
        val s = scene
        // Reading frozen here redraws the canvas when a drag starts or ends, so the axis scale and
        // the gesture both use the same Frame.
        val box = frozen ?: s.frame()

        // Переход «сцена → пиксель».
        fun pixelX(x: Double): Float =
            (((x - box.xMin) / (box.xMax - box.xMin)) * size.width).toFloat()

        // Maps y = yMax to the top edge, 0 to the middle and -yMax to the bottom. With a 200 px
        // height and yMax = 5, y = 2.5 gives 100 - 0.5 * 100 = 50 px.
        fun pixelY(y: Double): Float =
            (size.height / 2 - y / box.yMax * (size.height / 2)).toFloat()

        fun offsetAt(x: Double, y: Double) = Offset(pixelX(x), pixelY(y))

        // Оптическая ось.
        val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx()))
        drawLine(hairline, Offset(0f, pixelY(0.0)), Offset(size.width, pixelY(0.0)),
            strokeWidth = 1.dp.toPx())

        // Метки F и 2F по обе стороны линзы — только если попадают в ширину холста.
        listOf(s.focus to "F", 2 * s.focus to "2F").forEach { (x, name) ->
            listOf(-1.0, 1.0).forEach { side ->
                val px = pixelX(side * x)
                // A label whose pixel position falls outside 0..width is skipped. This happens
                // when F or 2F lies beyond the scene range.
                if (px < 0f || px > size.width) return@forEach
                drawCircle(muted, radius = 2.5.dp.toPx(), center = Offset(px, pixelY(0.0)))
                val layout = labelMeasurer.measure(name, labelStyle)
                drawText(
                    layout,
                    topLeft = Offset(px - layout.size.width / 2f, pixelY(0.0) + 5.dp.toPx()),
                )
            }
        }

        // Сама линза: собирающая — стрелками наружу, рассеивающая — внутрь.
        val lensX = pixelX(0.0)
        val ribH = 7.dp.toPx()
        val top = 8.dp.toPx()
        val bottom = size.height - 8.dp.toPx()
        drawLine(ink, Offset(lensX, top), Offset(lensX, bottom), strokeWidth = 2.dp.toPx())
        val converging = s.kind == LensKind.CONVERGING
        // dir is -1 at the top end and +1 at the bottom. So y - dir * ribH always moves toward the
        // middle of the lens.
        listOf(top to -1f, bottom to 1f).forEach { (y, dir) ->
            // Собирающая: вершина на конце линзы, основание сдвинуто внутрь. Рассеивающая — наоборот.
            val apexY = if (converging) y else y - dir * ribH
            val baseY = if (converging) y - dir * ribH else y
            drawLine(ink, Offset(lensX - ribH, baseY), Offset(lensX, apexY),
                strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
            drawLine(ink, Offset(lensX + ribH, baseY), Offset(lensX, apexY),
                strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
        }

        // Лучи, предмет и изображение обрезаются по границам холста.
        clipRect {
            s.rays.filter { it.step.visible(step) }.forEach { ray ->
                val highlighted = step != null && ray.step == step
                val color = if (highlighted) accent else accent.copy(alpha = 0.55f)
                ray.segments.forEach { seg ->
                    drawLine(
                        color = color,
                        start = offsetAt(seg.x1, seg.y1),
                        end = offsetAt(seg.x2, seg.y2),
                        strokeWidth = (if (highlighted) 2.5f else 1.5f).dp.toPx(),
                        pathEffect = if (seg.dashed) dash else null,
                    )
                }
            }

            // Предмет.
            val objectBase = offsetAt(s.objectX, 0.0)
            val objectTop = offsetAt(s.objectX, s.objectHeight)
            arrow(objectBase, objectTop, ink, pathEffect = null)

            // Изображение — если оно есть, не за кадром и его шаг уже показан; мнимое — пунктиром.
            val imX = s.imageX
            val imH = s.imageHeight
            // A negative imX means the image is on the object's side of the lens.
            if (imX != null && imH != null && !s.imageOutside && s.imageStep.visible(step)) {
                arrow(offsetAt(imX, 0.0), offsetAt(imX, imH), accent,
                    pathEffect = if (imX < 0.0) dash else null)
            }
        }
    }
}

/** Шаг виден, если показываются все шаги или он не позже текущего. */
private fun Int.visible(step: Int?): Boolean = step == null || this <= step

/** Стрелка: линия с наконечником на конце; почти горизонтальная рисуется без наконечника. */
private fun DrawScope.arrow(from: Offset, to: Offset, color: Color, pathEffect: PathEffect?) {
    val stroke = 2.5.dp.toPx()
    drawLine(color, from, to, strokeWidth = stroke, pathEffect = pathEffect)

    val dx = to.x - from.x
    val dy = to.y - from.y
    // The shaft must be at least 1 px tall to get a head. Below that, the arrow is drawn as a bare
    // line.
    if (abs(dy) < 1f) return
    val angle = atan2(dy, dx)
    val wing = 8.dp.toPx()
    // Each wing leaves the tip at ±2.6 rad from the shaft direction. That is about 149°, so the
    // wings point back along the shaft, about 31° to either side.
    listOf(2.6f, -2.6f).forEach { spread ->
        val tip = Offset(to.x + wing * cos(angle + spread), to.y + wing * sin(angle + spread))
        drawLine(color, to, tip, strokeWidth = stroke, cap = StrokeCap.Round)
    }
}
