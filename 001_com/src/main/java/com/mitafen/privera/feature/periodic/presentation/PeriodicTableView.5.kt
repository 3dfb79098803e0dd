package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.chem.ElementBlock
import com.mitafen.privera.core.chem.ElementKind
import com.mitafen.privera.core.chem.PeriodicLayout

/** Period gutter on the left of the table, in dp. */
private val PERIOD_COLUMN = PeriodicGeometry.PERIOD_COLUMN

/** Horizontal inset added to the period gutter. */
private val TABLE_SIDE = 0.dp

@Composable private fun cellSmallText(): TextStyle =
    PriveraTheme.text.mono.let { it.copy(fontSize = it.fontSize * 0.56f, letterSpacing = 0.em, lineHeight = it.fontSize * 0.62f) }

@Composable private fun cellSymbolText(narrow: Boolean): TextStyle =
    MaterialTheme.typography.titleSmall.let {
        // Narrow cells shrink the symbol to 87%. A 14 sp title becomes 12.18 sp, with a line
        // height of about 13.15 sp.
        val size = if (narrow) it.fontSize * 0.87f else it.fontSize
        it.copy(fontSize = size, fontWeight = FontWeight.Bold, lineHeight = size * 1.08f)
    }

/**
 * Period-table category colour of [t], taken from the active theme's element palette.
 */
@Composable private fun tint(t: Tint): Color {
    val e = PriveraTheme.colors.elements
    return when (t) {
        Tint.MAIN -> e.main
        Tint.SIDE -> e.side
        Tint.P -> e.p
        Tint.D -> e.d
        Tint.F -> e.f
        Tint.NONMETAL -> e.nonmetal
    }
}

/** Category colour paired with the theme's on-surface text colour. */
@Composable private fun tinted(t: Tint) = tint(t) to MaterialTheme.colorScheme.onSurface

/** Block (s/p/d/f) tint of element [z]. */
private fun blockTint(z: Int) = when (PeriodicLayout.block(z)) {
    ElementBlock.S -> Tint.MAIN
    ElementBlock.P -> Tint.P
    ElementBlock.D -> Tint.D
    ElementBlock.F -> Tint.F
}

/** Fill and text colour of element [z]'s cell under the active view [form] and [highlight]. */
@Composable
internal fun cellColors(form: TableForm, highlight: Highlight, z: Int): Pair<Color, Color> =
    when (highlight) {
        Highlight.NORMAL -> tinted(
            when {
                // The long form colours by s/p/d/f block; the short form colours by main or side
                // subgroup instead.
                form == TableForm.LONG -> blockTint(z)
                PeriodicLayout.short(z).main -> Tint.MAIN
                else -> Tint.SIDE
            }
        )
        Highlight.KIND -> tinted(
            when (PeriodicLayout.kind(z)) {
                // Metals reuse the d tint and noble gases the main tint, so the KIND legend
                // entries must list these same pairs.
                ElementKind.METAL -> Tint.D
                ElementKind.NONMETAL -> Tint.NONMETAL
                ElementKind.NOBLE_GAS -> Tint.MAIN
            }
        )
        Highlight.BLOCK -> tinted(blockTint(z))
        Highlight.ELECTRONEGATIVITY, Highlight.RADIUS -> scaleColors(HighlightScale.level(highlight, z))
    }

/** Selection colour — varies with the value on the scale views, otherwise the primary colour. */
@Composable
private fun selectionColor(highlight: Highlight, z: Int): Color =
    if (highlight.scaled)
        ScaleColors.selection(HighlightScale.level(highlight, z), MaterialTheme.colorScheme)
    else MaterialTheme.colorScheme.primary

@Composable private fun scaleColors(level: Float?): Pair<Color, Color> =
    ScaleColors.of(level, MaterialTheme.colorScheme)

// --- Legend ---

/** Colour key under the table; scaled highlights show their own scale legend instead. */
@Composable
private fun Legend(form: TableForm, highlight: Highlight) {
    // Scaled highlights use their own legend, so the category list below is never built for them.
    if (highlight.scaled) {
        ScaleLegend(highlight)
        return
    }
    val s = PriveraTheme.spacing
    val items = when {
        highlight == Highlight.KIND -> listOf(
            Tint.D to "металлы", Tint.NONMETAL to "неметаллы", Tint.MAIN to "благородные газы",
        )
        // The long form falls back to the block legend because NORMAL cells in that form use block
        // tints; keep this in step with cellColors.
        highlight == Highlight.BLOCK || form == TableForm.LONG -> listOf(
            Tint.MAIN to "s-элементы", Tint.P to "p-элементы", Tint.D to "d-элементы", Tint.F to "f-элементы",
        )
        else -> listOf(Tint.MAIN to "главная подгруппа", Tint.SIDE to "побочная подгруппа")
    }
    FlowRow(
        modifier = Modifier.padding(start = PERIOD_COLUMN + TABLE_SIDE, top = s.m, end = s.gutter, bottom = s.m),
        horizontalArrangement = Arrangement.spacedBy(s.m),
        verticalArrangement = Arrangement.spacedBy(s.xs),
    ) {
        LegendItems(items, s, this)
    }
}
