/*
 * Renders an analysis layout as one card of stage titles, formula lines and sign lines, leaving
 * graph blocks out. The layout's blocks are flattened into one list of entries, and the card gets
 * that list, each entry's step key and the current step. Each entry is then drawn by its kind.
 */
package com.mitafen.privera.feature.analysis.presentation

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.annotated
import com.mitafen.privera.components.withSymbols
import com.mitafen.privera.core.calculus.AnalysisBlock
import com.mitafen.privera.core.calculus.AnalysisLayout
import com.mitafen.privera.feature.mathtool.SolutionCard
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily

/** Рендер сценария: заголовки этапов, формульные шаги и строки знаков; графики здесь не выводятся. */
@Composable
fun AnalysisBlocks(layout: AnalysisLayout, step: Int?, symbolFont: FontFamily) {
    // Monospace family, used both inside formula text and for the listed symbols in stage titles.
    val mono = monoFamily()
    val s = PriveraTheme.text
    // A formula block expands to one entry per line, so each line is its own step in the card. A
    // graph block yields nothing and takes no step.
    val steps = layout.blocks.flatMap { block ->
        when (block) {
            is AnalysisBlock.Stage -> listOf(Entry.Stage(block))
            is AnalysisBlock.Formula -> block.lines.map { Entry.Line(it) }
            is AnalysisBlock.SignLine -> listOf(Entry.Signs(block))
            is AnalysisBlock.Graph -> emptyList()
        }
    }
    // The color passed in by the card is applied only to formula lines. A sign line counts as
    // active only when a step is given and equals its own step.
    SolutionCard(steps, { it.step }, step, null, null) { item, color ->
        when (item) {
            is Entry.Stage ->
                Text(
                    AnnotatedString(item.block.title).withSymbols(mono, "\u2260\u221e\u03c0\u2208"),
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            is Entry.Line ->
                Text(
                    mathText(item.line.pieces.annotated(), mono).withSymbols(symbolFont, "\u2032\u2033\u222a\u2192"),
                    style = s.formula,
                    color = color,
                )
            is Entry.Signs ->
                SignLineView(item.block, step != null && item.step == step, symbolFont)
        }
    }
}
