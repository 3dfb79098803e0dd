/*
 * Renders a RadixLayout as a sequence of Compose blocks: section titles, digit-position tables,
 * formula lines, division tables and digit groups. RadixBlocks walks the blocks in list order. For
 * each one it asks isVisible whether the block's step has been reached and blockColor whether it
 * is the current step. The current step gets the accent color and earlier steps stay in ink. A
 * null step shows everything in ink, apart from muted padding digits. Parts that are laid out but
 * not yet revealed are drawn with Color.Transparent, so tables keep their width as steps advance.
 * DivisionColumn, Cell and Caption draw single rows at ROW_HEIGHT, so labels and values in
 * neighbouring columns line up.
 */
package com.mitafen.privera.feature.radix.presentation

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.annotated
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.radix.RadixBlock
import com.mitafen.privera.core.radix.RadixLayout
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.components.SectionLabel

/** Renders the blocks of a radix layout, revealing them up to the given step. */
@Composable
fun RadixBlocks(
    layout: RadixLayout,
    step: Int?,
) {
    // Theme values are read once here and passed down to the row helpers, so Cell and Caption need
    // no theme lookups of their own.
    val colors = PriveraTheme.colors
    val ink = MaterialTheme.colorScheme.onSurface
    val accent = colors.informatics.content
    val spacing = PriveraTheme.spacing
    val mono = PriveraTheme.text.mono
    val caption = MaterialTheme.typography.labelMedium
    // Blocks are emitted straight into the caller's layout, one after another in list order, with
    // no wrapping container.
    layout.blocks.forEach { block ->
        when (block) {
            is RadixBlock.Stage ->
                if (isVisible(step, block.step)) {
                    SectionLabel(block.title, color = accent)
                }
            is RadixBlock.Positions ->
                if (isVisible(step, block.step)) {
                    // The row appears at block.step, but the position numbers only appear at
                    // numbersStep. For example, with step 2, block.step 1 and numbersStep 3, the
                    // table shows digits while the positions stay transparent.
                    val digitsShown = isVisible(step, block.numbersStep)
                    // takeIf yields null while positions are hidden, and the elvis turns that into
                    // Transparent rather than skipping the cell, so column widths do not jump when
                    // the numbers appear.
                    val numberInk = blockColor(step, accent, ink, block.numbersStep)
                        .takeIf { digitsShown } ?: Color.Transparent
                    // row labels on the left, then one column per digit: position above, digit below
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        // IntrinsicSize.Max sizes the label column to its widest caption, so the
                        // divider spans the whole column.
                        Column(Modifier.width(IntrinsicSize.Max)) {
                            // The upper caption is hidden together with the position numbers, so
                            // it never labels an empty row.
                            Caption(
                                spacing,
                                caption,
                                "Разряд",
                                if (digitsShown) MaterialTheme.colorScheme.onSurfaceVariant else Color.Transparent,
                            )
                            HorizontalDivider(color = colors.hairline)
                            Caption(spacing, caption, "Цифра")
                        }
                        val count = block.digits.size
                        block.digits.forEachIndexed { index, digit ->
                            Column(
                                Modifier.width(IntrinsicSize.Max).widthIn(min = 32.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Positions count from the right. With four digits, index 0 shows
                                // 3 and index 3 shows 0, so the rightmost digit is position 0.
                                Cell(
                                    spacing,
                                    mono,
                                    (count - 1 - index).toString(),
                                    numberInk,
                                )
                                HorizontalDivider(color = colors.hairline)
                                // The digit row is always in ink and bold, and visible as soon as
                                // the block itself is.
                                Cell(spacing, mono, digit, ink, bold = true)
                            }
                        }
                    }
                }
            is RadixBlock.Formula ->
                block.lines.filter { isVisible(step, it.step) }.forEach { line ->
                    Text(
                        line.pieces.annotated(),
                        style = PriveraTheme.text.formula,
                        color = blockColor(step, accent, ink, line.step),
                    )
                }
            is RadixBlock.Division -> {
                // dividend, quotient and remainder columns, right-aligned and separated by xxl
                val rows = block.rows.filter { isVisible(step, it.step) }
                // When no row has reached its step, nothing is drawn at all, not even the column
                // captions.
                if (rows.isNotEmpty()) {
                    // This is false whenever step is null, so showing everything never applies the
                    // reading highlight.
                    val reading = step != null && step == block.readStep
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        // Only the first column has no start gap; the others are pushed right by
                        // spacing.xxl through their cell padding.
                        DivisionColumn(
                            "Делимое",
                            rows.map { it.dividend.toString() to blockColor(step, accent, ink, it.step) },
                            0.dp,
                        )
                        DivisionColumn(
                            "Частное",
                            rows.map { it.quotient.toString() to blockColor(step, accent, ink, it.step) },
                            spacing.xxl,
                        )
                        // The remainder column is bold. On the reading step every visible
                        // remainder takes the accent, whatever its row's own step.
                        DivisionColumn(
                            "Остаток",
                            // on the reading step every remainder gets the accent
                            rows.map { it.remainder to (if (reading) accent else blockColor(step, accent, ink, it.step)) },
                            spacing.xxl,
                            bold = true,
                        )
                    }
                }
            }
            is RadixBlock.Groups ->
                if (isVisible(step, block.step)) {
                    // Groups sit side by side spaced by spacing.l, and the row scrolls
                    // horizontally when they overflow.
                    Row(
                        Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(vertical = spacing.xs),
                        horizontalArrangement = Arrangement.spacedBy(spacing.l),
                    ) {
                        block.groups.forEach { group ->
                            // padding digits of the top part are muted; the bottom appears at the group's step
                            Column(
                                Modifier.width(IntrinsicSize.Max).widthIn(min = 24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // The fixed ROW_HEIGHT box keeps every group's divider at the same
                                // height, even though the bottom text uses a larger style.
                                Box(
                                    Modifier.height(ROW_HEIGHT),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The top part is colored by block.step, not group.step, so it
                                    // takes the accent only while the whole block is current.
                                    Text(
                                        buildAnnotatedString {
                                            // The span color overrides the Text color for the
                                            // first padTop characters. For example, top "0011"
                                            // with padTop 2 gives a muted "00" followed by "11" in
                                            // the block color.
                                            withStyle(SpanStyle(color = colors.muted)) {
                                                append(group.top.take(group.padTop))
                                            }
                                            append(group.top.drop(group.padTop))
                                        },
                                        style = mono,
                                        color = blockColor(step, accent, ink, block.step),
                                        maxLines = 1,
                                    )
                                }
                                HorizontalDivider(color = colors.hairline)
                                Box(
                                    Modifier.padding(top = spacing.xs),
                                    Alignment.Center,
                                ) {
                                    // The bottom part is laid out from the start but stays
                                    // transparent until its group's step is reached, so group
                                    // widths are fixed from the first appearance.
                                    Text(
                                        group.bottom,
                                        style = PriveraTheme.text.monoLarge,
                                        color = if (isVisible(step, group.step)) {
                                            blockColor(step, accent, ink, group.step)
                                        } else {
                                            Color.Transparent
                                        },
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
        }
    }
}

/** One division column: caption, divider, then the values; all cells share ROW_HEIGHT. */
@Composable
private fun DivisionColumn(
    caption: String,
    values: List<Pair<String, Color>>,
    gap: Dp,
    bold: Boolean = false,
) {
    // One modifier is shared by the caption and every value, so all rows get ROW_HEIGHT and the
    // same start gap. fillMaxWidth inside the Max-intrinsic column lets CenterEnd right-align
    // every cell to the widest entry.
    val mono = PriveraTheme.text.mono
    val cell = Modifier.fillMaxWidth().height(ROW_HEIGHT).padding(start = gap)
    Column(Modifier.width(IntrinsicSize.Max)) {
        Box(cell, Alignment.CenterEnd) {
            Text(
                caption,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        HorizontalDivider(color = PriveraTheme.colors.hairline)
        // Values are drawn in the given order, each with its own color, so the caller decides
        // highlighting per row.
        values.forEach { (value, color) ->
            Box(cell, Alignment.CenterEnd) {
                Text(
                    value,
                    style = mono,
                    color = color,
                    fontWeight = if (bold) FontWeight.SemiBold else null,
                    maxLines = 1,
                )
            }
        }
    }
}

/** A null step shows everything; otherwise only what belongs to the step or earlier. */
private fun isVisible(step: Int?, s: Int) = step == null || s <= step

/** The current step gets the accent, everything else the ink color. */
private fun blockColor(
    step: Int?,
    accent: Color,
    ink: Color,
    stepIndex: Int,
) = if (step != null && stepIndex == step) accent else ink

// shared height of every label and cell row
private val ROW_HEIGHT = 32.dp

/**
 * Centered table cell that fills its column's width at ROW_HEIGHT, with horizontal padding
 * spacing.s. Bold maps to SemiBold, otherwise the style's own weight is kept.
 */
@Composable
private fun Cell(
    spacing: PriveraSpacing,
    mono: TextStyle,
    text: String,
    color: Color,
    bold: Boolean = false,
) {
    // fillMaxWidth combined with the parent's IntrinsicSize.Max makes the position and digit cells
    // of one column equally wide, so the divider and both texts stay centered together.
    Box(
        Modifier.fillMaxWidth().height(ROW_HEIGHT).padding(horizontal = spacing.s),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = mono,
            color = color,
            fontWeight = if (bold) FontWeight.SemiBold else null,
            maxLines = 1,
        )
    }
}

/**
 * Start-aligned row label at ROW_HEIGHT with end padding spacing.m before the digit columns. It
 * does not fill the width, so its own text decides how wide the label column grows.
 */
@Composable
private fun Caption(
    spacing: PriveraSpacing,
    caption: TextStyle,
    text: String,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Box(
        Modifier.height(ROW_HEIGHT).padding(end = spacing.m),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(text, style = caption, color = color, maxLines = 1)
    }
}
