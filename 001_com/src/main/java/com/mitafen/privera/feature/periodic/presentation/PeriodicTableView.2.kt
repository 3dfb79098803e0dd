package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mitafen.privera.core.chem.Elements
import com.mitafen.privera.core.chem.PeriodicCard

/**
 * The periodic table in the chosen [form], followed by its legend.
 */
@Composable
fun PeriodicTableView(
    form: TableForm,
    highlight: Highlight,
    selected: Int?,
    wrong: Int? = null,
    showMass: Boolean,
    onSelect: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    when (form) {
        // wrapContentWidth relaxes the exact width from fillMaxWidth so the widthIn cap can take
        // effect; the capped column is then centred on wider screens.
        TableForm.SHORT -> Column(
            modifier
                .fillMaxWidth()
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = SHORT_MAX_WIDTH),
        ) {
            ShortTable(highlight, selected, wrong, showMass, onSelect)
            Legend(form, highlight)
        }
        // Unlike the short form's fixed cap, the long table's cap depends on showMass.
        TableForm.LONG -> Column(
            modifier
                .fillMaxWidth()
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = longTableWidth(showMass)),
        ) {
            LongTable(highlight, selected, wrong, showMass, onSelect)
            Legend(form, highlight)
        }
    }
}

/** Maximum width of the short table. */
private val SHORT_MAX_WIDTH: Dp = 1400.dp

/** Horizontal padding around the short table. */
private val TABLE_SIDE: Dp = 4.dp

/**
 * Text for the third line of a cell: the highlight's scale value, or the
 * atomic mass when masses are shown, otherwise nothing.
 */
private fun thirdLine(h: Highlight, showMass: Boolean, z: Int): String? = when {
    // The highlight's scale value takes precedence, so the mass is not shown under a scaled
    // highlight.
    h.scaled -> HighlightScale.text(h, z)
    // z is an atomic number starting at 1; the list index starts at 0, so z must lie in
    // 1..Elements.all.size.
    showMass -> PeriodicCard.formatMass(Elements.all[z - 1])
    else -> null
}

@Composable
private fun ShortTable(
    h: Highlight,
    selected: Int?,
    wrong: Int?,
    showMass: Boolean,
    onSelect: (Int?) -> Unit,
) {
    val availW = TABLE_SIDE
    // Taller cells when a third line (mass or scale value) is shown.
    val raw = if (showMass || h.scaled) 46.dp else 34.dp
    val cellH = scaled(raw)
    // The cell grid is 18 columns wide and 9 rows high (+gap). The cell size is chosen
    // as min(width/18, height/9×cell-height): the table never overflows.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = availW)) {
        val gap = 1.5.dp
        // 17 gaps between 18 columns, e.g. maxWidth 360dp gives (360 − 25.5) / 18 ≈ 18.6dp.
        val byWidth = (maxWidth - gap * 17) / 18
        val byHeight = (cellH * 9 + gap * 8) / 9 * ShortTableGeometry.ROWS / 9
        // Drawn before the content so it lies beneath the cells.
        ShortTableSurreal(.1f, shortSurrealCutouts(), modifier = Modifier.matchParentSize())
        shortTableContent(h, selected, wrong, showMass, onSelect, byWidth.coerceAtMost(byHeight))
    }
}
