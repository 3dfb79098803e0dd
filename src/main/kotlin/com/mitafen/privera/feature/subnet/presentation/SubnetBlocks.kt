/*
 * Renders a SubnetLayout as Compose UI and reveals its content step by step. SubnetBlocks walks
 * layout.blocks in order and handles four SubnetBlock kinds: formula lines, bit tables, a single
 * binary string and a labelled grid. Every drawn piece carries a step number, and the two Int
 * extensions at the end turn that number and the current step into visibility and colour, so a
 * null step shows everything in the normal colour. Bit tables are built from three TableColumn
 * calls and grids from side-by-side columns; both rely on the shared ROW_HEIGHT so cells in
 * separate columns line up as rows.
 */
package com.mitafen.privera.feature.subnet.presentation

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.subnet.SubnetBlock
import com.mitafen.privera.core.subnet.SubnetLayout

// Блоки разбора подсети: видны строки до текущего шага, строки текущего шага
// выделены accent. Таблицы прокручиваются вбок.
@Composable
fun SubnetBlocks(layout: SubnetLayout, step: Int?) {
    // Colours are read once here and passed to ink() for every piece, so each piece is drawn in
    // one of only these two colours.
    val ink = MaterialTheme.colorScheme.onSurface
    val accent = PriveraTheme.colors.informatics.content
    val s = PriveraTheme.spacing
    layout.blocks.forEach { block ->
        when (block) {
            is SubnetBlock.Formula -> block.lines.filter { it.step.visible(step) }.forEach { line ->
                Text(
                    annotated(line.pieces),
                    color = line.step.ink(step, accent, ink),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is SubnetBlock.Bits -> {
                // With step = 2, rows of steps 1 and 2 stay (row 2 in accent) and a row of step 3
                // is dropped.
                val rows = block.rows.filter { it.step.visible(step) }
                // No table is drawn while none of its rows is visible yet, so a header never
                // appears without cells.
                if (rows.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // The label column sits flush at the left; caption = true draws its cells
                    // muted, so the colours passed here go unused.
                    TableColumn(
                        header = block.labelHeader,
                        values = rows.map { it.label to it.step.ink(step, accent, ink) },
                        gap = 0.dp,
                        end = false,
                        caption = true,
                    )
                    // Decimal values are end-aligned so their digits line up on the right.
                    TableColumn(
                        header = "Десятичная",
                        values = rows.map { it.decimal to it.step.ink(step, accent, ink) },
                        gap = s.l,
                        end = true,
                    )
                    // The wider gap separates the bit strings from the decimal column, and start
                    // alignment keeps equal-length strings aligned.
                    TableColumn(
                        header = "Двоичная",
                        values = rows.map { it.binary to it.step.ink(step, accent, ink) },
                        gap = s.xl,
                        end = false,
                    )
                }
            }
            is SubnetBlock.Binary -> if (block.step.visible(step)) Row(
                Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // One line inside a horizontal scroll: a long bit string scrolls instead of
                // wrapping.
                Text(
                    block.text,
                    color = block.step.ink(step, accent, ink),
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontFamily = PriveraTheme.text.mono.fontFamily,
                    ),
                    maxLines = 1,
                )
            }
            is SubnetBlock.Grid -> if (block.step.visible(step)) {
                // The whole grid takes a single colour from its block step, unlike Bits, where
                // each row is coloured by its own step.
                val c = block.step.ink(step, accent, ink)
                // Column count comes from the first row, so the grid needs at least one row and
                // each row at least as many values as the first.
                val columns = block.rows.first().values.indices
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Intrinsic max width makes the label column as wide as its longest label, so
                    // the dividers span only that width.
                    Column(Modifier.width(IntrinsicSize.Max)) {
                        block.rows.forEachIndexed { i, r ->
                            if (i > 0) HorizontalDivider(Modifier.fillMaxWidth(), color = PriveraTheme.colors.hairline)
                            Box(
                                Modifier.height(ROW_HEIGHT).padding(end = s.m),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    r.label,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // Each value index becomes its own column; rows line up across columns only
                    // because every cell has the fixed ROW_HEIGHT and each column draws the same
                    // dividers.
                    columns.forEach { col ->
                        Column(
                            Modifier.width(IntrinsicSize.Max).widthIn(min = 32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            block.rows.forEachIndexed { i, r ->
                                if (i > 0) HorizontalDivider(Modifier.fillMaxWidth(), color = PriveraTheme.colors.hairline)
                                Box(
                                    Modifier.fillMaxWidth().height(ROW_HEIGHT).padding(horizontal = s.s),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(r.values[col], color = c, style = PriveraTheme.text.mono, maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by tables and grids so that separately laid-out columns stay aligned row by row.
 */
private val ROW_HEIGHT = 32.dp

// Столбец таблицы: заголовок, черта, ячейки равной высоты. Столбец-подпись
// (caption) рисуется приглушённым цветом, остальные — цветом своей строки.
@Composable
private fun TableColumn(
    header: String,
    values: List<Pair<String, Color>>,
    gap: Dp,
    end: Boolean,
    caption: Boolean = false,
) {
    // The header uses the same modifier as the cells, so it has the same height and the same start
    // gap from the previous column.
    val cell = Modifier.fillMaxWidth().height(ROW_HEIGHT).padding(start = gap)
    val align = if (end) Alignment.CenterEnd else Alignment.CenterStart
    // Intrinsic max width gives every cell the width of the widest text, which is what lets end
    // alignment line the values up.
    Column(Modifier.width(IntrinsicSize.Max)) {
        Box(cell, contentAlignment = align) {
            Text(
                header,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
        HorizontalDivider(Modifier.fillMaxWidth(), color = PriveraTheme.colors.hairline)
        values.forEach { (v, c) ->
            Box(cell, contentAlignment = align) {
                Text(
                    v,
                    color = if (caption) MaterialTheme.colorScheme.onSurfaceVariant else c,
                    style = if (caption) MaterialTheme.typography.labelMedium else PriveraTheme.text.mono,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A piece is visible when no step is set or its step is at or before the current one.
 */
private fun Int.visible(step: Int?) = step == null || this <= step

/**
 * Only the piece whose step equals the current step gets the accent colour; with a null step
 * nothing is accented.
 */
private fun Int.ink(step: Int?, accent: Color, ink: Color) =
    if (step != null && this == step) accent else ink
