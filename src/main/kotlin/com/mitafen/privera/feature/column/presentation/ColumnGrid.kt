package com.mitafen.privera.feature.column.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.column.CellKind
import com.mitafen.privera.core.column.ColumnLayout

import kotlin.math.floor

/**
 * Renders a [ColumnLayout] as a monospace grid bound to a slider position.
 *
 * The whole grid is laid out on the same cell pitch as the paper grid drawn
 * underneath, and is centered so it sits in the middle of the area visually
 * rather than being flush against the left edge.
 *
 * The grid is sized to at least the available width, and horizontally
 * scrollable when the rendered grid is wider than that.
 */
@Composable
fun ColumnGrid(layout: ColumnLayout, step: Int?, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val colors = MaterialTheme.colorScheme
    val paper = PriveraTheme.colors.paperGrid
    val monoStyle = PriveraTheme.text.monoLarge
    val smallStyle = monoStyle.copy(
        fontSize = monoStyle.fontSize * 0.60f,
        fontWeight = FontWeight.SemiBold,
    )

    // One fixed cell size from the mono advance width, so grid lines and text
    // share a pitch.
    val zero = remember(monoStyle) { measurer.measure("0", monoStyle) }
    // A cell is 1.5 times the width of the "0" glyph. A centred glyph therefore keeps a quarter of
    // its width as margin on each side.
    val charWidth = zero.size.width * 1.5f
    val charHeight = zero.size.height.toFloat()

    val density = LocalDensity.current
    // The canvas size is the pixel pitch times the cell count, so the ink matches the paper lines
    // drawn with the same pitch.
    val gridWidth = with(density) { (charWidth * layout.cols).toDp() }
    val gridHeight = with(density) { (charHeight * layout.rows).toDp() }

    BoxWithConstraints(modifier.fillMaxWidth()) {
        // At least the available width, so a short grid is centered instead of
        // pinned to the left; a wider grid scrolls.
        val containerWidth = maxWidth

        // The paper grid is drawn behind the content; centering keeps it aligned
        // with the grid lines.
        Box(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            Box(
                modifier = Modifier
                    .widthIn(min = containerWidth)
                    .drawBehind {
                        // Anchor the paper lines on the centered grid's edges.
                        val gridPx = charWidth * layout.cols
                        // The box is at least as wide as the grid. Half of the slack goes on each
                        // side, so this is 0 once the grid fills or overflows the width.
                        val originX = (size.width - gridPx) / 2f
                        val w = 1.dp.toPx()
                        // Vertical paper lines, one per cell pitch.
                        var x = originX - charWidth * floor(originX / charWidth)
                        // The first line is shifted left by whole cells from the grid's left edge
                        // to the nearest position at or after zero, so one line falls exactly on
                        // that edge. For example, width 400, grid 300 and pitch 30 give originX 50
                        // and a start of 20, with lines at 20, 50, 80 and onward.
                        while (x <= size.width) {
                            drawLine(color = paper, Offset(x, 0f), Offset(x, size.height), w)
                            x += charWidth
                        }
                        // Horizontal paper lines, one per row.
                        var y = 0f
                        while (y <= size.height) {
                            drawLine(color = paper, Offset(0f, y), Offset(size.width, y), w)
                            y += charHeight
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Ink on top of that grid, on the same pitch: rules sit on cell
                // boundaries; glyphs are placed within their cell.
                Canvas(Modifier.size(gridWidth, gridHeight)) {
                    // Ink rules are drawn thicker than the 1dp paper lines so they stand out over
                    // them.
                    val stroke = 1.5f.dp.toPx()

                    // A horizontal rule sits on the bottom boundary of underRow. For example,
                    // underRow 2 with a row height of 40 gives y = 120.
                    layout.hLines
                        .filter { it.step.isVisibleAt(step) }
                        .forEach { line ->
                            val y = (line.underRow + 1) * charHeight
                            val x0 = line.fromX * charWidth
                            val x1 = line.toX * charWidth
                            drawLine(line.step.toColor(step, colors), Offset(x0, y), Offset(x1, y), stroke)
                        }

                    layout.vLines
                        .filter { it.step.isVisibleAt(step) }
                        .forEach { line ->
                            val x = line.atX * charWidth
                            val y0 = line.fromRow * charHeight
                            // toRow is inclusive, so the line runs to the bottom edge of that row.
                            // For example, fromRow 0 and toRow 1 with a row height of 40 give 0 to
                            // 80.
                            val y1 = (line.toRow + 1) * charHeight
                            drawLine(line.step.toColor(step, colors), Offset(x, y0), Offset(x, y1), stroke)
                        }

                    layout.cells
                        .filter { it.step.isVisibleAt(step) }
                        .forEach { cell ->
                            // Carry/borrow marks are drawn smaller and dimmed
                            // (or highlighted once their step is current). The
                            // main body stays full size.
                            val small = cell.kind == CellKind.CARRY || cell.kind == CellKind.BORROW
                            val current = step != null && cell.step == step
                            val empty = cell.kind == CellKind.PAD

                            // Order matters here: the current step wins over padding and carry
                            // styling. Padding stays dimmed even in the all-steps view.
                            val color = when {
                                current -> colors.primary
                                empty -> colors.onSurfaceVariant
                                // In the all-steps view carry/borrow marks are
                                // highlighted; otherwise they are dimmed.
                                small && step == null -> colors.primary
                                small -> colors.onSurfaceVariant
                                else -> colors.onSurface
                            }

                            val style = (if (small) smallStyle else monoStyle).copy(color = color)
                            // Each visible cell is measured again on every draw, since its colour
                            // and size depend on the current step.
                            val measured = measurer.measure(cell.text, style)

                            // A comma is centred on the right edge of its cell;
                            // everything else is centred within its cell. Carry
                            // and borrow marks sit on the bottom edge of their
                            // row, the rest is centred vertically.
                            val tx = when (cell.kind) {
                                // Centre the comma on the boundary after its column.
                                CellKind.COMMA -> (cell.col + 1) * charWidth - measured.size.width / 2
                                else -> cell.col * charWidth + (charWidth - measured.size.width) / 2f
                            }
                            val ty = when {
                                // Small marks are bottom-aligned: their top is the row's bottom
                                // edge minus the text height.
                                small -> (cell.row + 1) * charHeight - measured.size.height
                                else -> cell.row * charHeight + (charHeight - measured.size.height) / 2f
                            }
                            drawText(measured, topLeft = Offset(tx, ty))
                        }
                }
            }
        }
    }
}

// Everything is drawn in the all-steps view; otherwise an item is hidden until
// the slider reaches its step.
private fun Int.isVisibleAt(step: Int?): Boolean = step == null || this <= step

// Only the currently-playing step's ink is highlighted; the all-steps view and
// steps already passed stay plain.
private fun Int.toColor(step: Int?, colors: ColorScheme): Color =
    if (step != null && this == step) colors.primary else colors.onSurface
