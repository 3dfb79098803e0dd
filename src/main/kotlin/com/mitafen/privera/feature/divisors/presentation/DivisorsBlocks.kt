/*
 * Renders a divisor-finding solution as a step-by-step card. DivisorsBlocks flattens the layout's
 * blocks into entries and passes them to SolutionCard with the current step. It then draws each
 * entry in the card's content lambda. Formula lines take the group colour the card supplies. Table
 * rows and factor pairs are filtered with isVisible and coloured with stepColor against that same
 * step. badgeOf gives the number used as each entry's label, and a null step shows every row and
 * pair in onSurface.
 */
package com.mitafen.privera.feature.divisors.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.divisors.DivisorPair
import com.mitafen.privera.core.divisors.DivisorsBlock
import com.mitafen.privera.core.divisors.DivisorsLayout
import com.mitafen.privera.core.divisors.FactorRow
import com.mitafen.privera.feature.mathtool.SolutionCard
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily

/**
 * step is the step currently revealed, or null to show the whole solution; it drives both the
 * per-row filtering and the highlighting below.
 */
@Composable
fun DivisorsBlocks(layout: DivisorsLayout, step: Int?) {
    val colors = MaterialTheme.colorScheme
    // This one style is shared by every column of a table or pair list, so cells of the same row
    // get equal line heights and stay level across separate Columns.
    val numbers = PriveraTheme.text.mono
    val formula = PriveraTheme.text.formula
    // Formula blocks become one entry per line; every other block stays whole,
    // tagged with its own step.
    val mono = monoFamily()
    // Block order is kept: a Formula with three lines yields three Line entries in its place, and
    // a Formula is never wrapped in an Entry.Block.
    val entries = layout.blocks.flatMap { block ->
        when (block) {
            is DivisorsBlock.Formula -> block.lines.map { Entry.Line(it) }
            is DivisorsBlock.Stage -> listOf(Entry.Block(block, block.step))
            is DivisorsBlock.FactorTable -> listOf(Entry.Block(block, block.step))
            is DivisorsBlock.Pairs -> listOf(Entry.Block(block, block.step))
        }
    }
    // stepOf lets SolutionCard read each entry's step. The Formula branch under Entry.Block draws
    // nothing because the flattening above never produces that case, but the when must still be
    // exhaustive.
    SolutionCard(
        entries = entries,
        stepOf = { it.step },
        step = step,
        labelForStep = ::badgeOf,
    ) { entry, groupColor ->
        when (entry) {
            is Entry.Line -> Text(
                mathText(entry.line.pieces.annotated(), mono),
                color = groupColor,
                style = formula,
            )
            is Entry.Block -> when (val block = entry.block) {
                is DivisorsBlock.Formula -> {}
                is DivisorsBlock.Stage -> Text(
                    block.title,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall,
                )
                is DivisorsBlock.FactorTable -> {
                    // Rows are filtered individually even though the whole table is one entry, so
                    // with step = 2 and rows tagged 1, 2, 3 only the first two rows appear, and
                    // the table grows as the step advances.
                    val divisions = block.rows.filter { isVisible(step, it.step) }
                    if (divisions.isEmpty()) {
                        // Nothing to show while no row is visible.
                    } else {
                        // dividends | divisors, with a divider line as tall as the columns
                        Row(
                            Modifier.height(IntrinsicSize.Min),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // Dividends are right-aligned so their last digits line up whatever
                            // their length.
                            Column(horizontalAlignment = Alignment.End) {
                                divisions.forEach { row ->
                                    Text(
                                        row.dividend.toString(),
                                        color = stepColor(step, colors, row.step),
                                        style = numbers,
                                    )
                                }
                            }
                            // fillMaxHeight resolves against the Row's intrinsic minimum height,
                            // which is the height of the taller column, so the divider spans
                            // exactly the listed rows.
                            Box(
                                Modifier
                                    .padding(horizontal = 10.dp)
                                    .width(1.5.dp)
                                    .fillMaxHeight()
                                    .background(colors.onSurface)
                            )
                            Column(horizontalAlignment = Alignment.Start) {
                                // A row with a null divisor still emits an empty Text, so both
                                // columns keep the same row count and each divisor stays beside
                                // its dividend.
                                divisions.forEach { row ->
                                    Text(
                                        row.divisor?.toString() ?: "",
                                        color = stepColor(step, colors, row.step),
                                        style = numbers,
                                    )
                                }
                            }
                        }
                    }
                }
                is DivisorsBlock.Pairs -> {
                    // Pairs are filtered one by one with the same rule as table rows, so earlier
                    // pairs stay on screen as later ones are revealed.
                    val pairs = block.pairs.filter { isVisible(step, it.step) }

                    if (pairs.isNotEmpty()) {
                        // a vertical array of pairs
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                            // smaller factor of each pair
                            Column(horizontalAlignment = Alignment.End) {
                                // With step = 3, the pair tagged 3 is drawn in primary and earlier
                                // pairs in onSurface. The same colour is computed in all three
                                // columns, so a pair reads as one highlighted row.
                                pairs.forEach { pair ->
                                    Text(
                                        pair.small.toString(),
                                        color = stepColor(step, colors, pair.step),
                                        style = numbers,
                                    )
                                }
                            }
                            // the glyph between numbers in a pair
                            Column(
                                modifier = Modifier.padding(horizontal = PriveraTheme.spacing.s),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // One dot is drawn per visible pair, which keeps this column the
                                // same length as the two factor columns beside it.
                                pairs.forEach { pair ->
                                    Text(
                                        "·",
                                        color = stepColor(step, colors, pair.step),
                                        style = numbers,
                                    )
                                }
                            }
                            // larger factor of each pair
                            Column(
                                horizontalAlignment = Alignment.Start,
                            ) {
                                pairs.forEach { pair ->
                                    Text(
                                        pair.large.toString(),
                                        color = stepColor(step, colors, pair.step),
                                        style = numbers,
                                    )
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
 * Whether a step-tagged item should be shown: everything when [step] is null,
 * otherwise only items up to the current step.
 */
private fun isVisible(step: Int?, s: Int) = step == null || s <= step

/**
 * Colour for an item of [itemStep]: the current step in the primary colour,
 * everything else in onSurface.
 */
private fun stepColor(step: Int?, colors: ColorScheme, itemStep: Int): Color =
    if (step != null && itemStep == step) colors.primary else colors.onSurface

/**
 * For a table or pair list, the badge is the step of its first row or pair, falling back to the
 * entry's own step when the list is empty. For example, a table tagged 4 whose first row is tagged
 * 5 is labelled 5.
 */
private fun badgeOf(entry: Entry):Int {
    // Line entries give null here, so they and Stage blocks fall through to the else branch and
    // use their own step.
    val block = (entry as? Entry.Block)?.block
    return when (block) {
        is DivisorsBlock.FactorTable -> block.rows.firstOrNull()?.step ?: entry.step
        is DivisorsBlock.Pairs -> block.pairs.firstOrNull()?.step ?: entry.step
        else -> entry.step
    }
}
