package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.chem.PeriodicLayout
import com.mitafen.privera.designsystem.components.SectionLabel

// This file shows part of the file-level members of PeriodicTableView.kt: the composable
// body that lays out the short periodic table, with its roman headers, period labels,
// cell rows and the lanthanide and actinide rows. Members used here and declared in other parts:
// private val HEADER: Dp
// private val ROMAN: List<String>
// private val SHORT_CELLS: Map<Pair<Int, Int>, List<Int>>
// @Composable private fun scaled(height: Dp): Dp
// @Composable private fun Cell(z: Int, form: TableForm, highlight: Highlight, selected: Boolean, wrong: Boolean, showMass: Boolean, onSelect: (Int) -> Unit, modifier: Modifier, narrow: Boolean)
// @Composable private fun PeriodLabel(text: String, modifier: Modifier)
// @Composable private fun HeaderText(text: String, modifier: Modifier)

private val PERIOD_COLUMN = PeriodicGeometry.PERIOD_COLUMN

// содержимое короткой формы таблицы: заголовки групп, строки периодов, лантаноиды и актиноиды
@Composable
private fun BoxWithConstraintsScope.shortTableContent(
    height: Dp,
    highlight: Highlight,
    selected: Int?,
    wrong: Int?,
    showMass: Boolean,
    onSelect: (Int) -> Unit
) {
    // The f-block rows reuse this height.
    val rowDp = height
    val unit = PeriodicGeometry.unit(maxWidth)      // одна ячейка (8-я колонка — 2.2 юнита)

    Column {
        // римские номера групп
        Row(Modifier.height(scaled(HEADER))) {
            // Matches the period label column so group headers sit over their cells.
            Spacer(Modifier.width(PERIOD_COLUMN))
            // Index 7 is the eighth group; its header gets the same 2.2-unit width as the g == 8
            // cell column below, so the two widths must change together or headers drift off their
            // columns.
            ROMAN.forEachIndexed { i, it -> HeaderText(it, Modifier.width(if (i == 7) unit * 2.2f else unit)) }
        }

        PeriodicLayout.SHORT_ROW_PERIODS.forEachIndexed { r, p ->
            val first = r == 0 || PeriodicLayout.SHORT_ROW_PERIODS[r - 1] != p   // первая строка периода — номер
            Row(Modifier.height(rowDp)) {
                // The label keeps PERIOD_COLUMN width even when blank, so cells in continuation
                // rows stay aligned.
                PeriodLabel(if (first) "$p" else "", Modifier.width(PERIOD_COLUMN).fillMaxHeight())
                (1..8).forEach { g ->
                    Row(Modifier.width(if (g == 8) unit * 2.2f else unit).fillMaxHeight()) {               // по группам — на всех рядах
                        (SHORT_CELLS[r to g] ?: emptyList<Int>()).forEach { z -> Cell(z, TableForm.SHORT, highlight, selected = z == selected, wrong = z == wrong, showMass = showMass, onSelect = onSelect, modifier = Modifier.weight(1f).fillMaxHeight()) }   // несколько в ячейке — по ширине
                    }
                }
            }
        }

        // Rows 11 and 12 are read from SHORT_CELLS at group 3; a missing key gives an empty row.
        listOf("Лантаноиды" to 11, "Актиноиды" to 12).forEach { (name, lr) ->            // лантаноиды/актиноиды
            SectionLabel(name, Modifier.padding(start = PERIOD_COLUMN, top = PriveraTheme.spacing.m, bottom = PriveraTheme.spacing.xs))
            // Cells share this row evenly by weight, starting after the period label column.
            Row(Modifier.height(rowDp).padding(start = PERIOD_COLUMN)) {
                (SHORT_CELLS[lr to 3] ?: emptyList<Int>()).forEach { z ->
                    Cell(z, TableForm.SHORT, highlight, selected = z == selected, wrong = z == wrong, showMass = showMass, onSelect = onSelect, modifier = Modifier.weight(1f).fillMaxHeight(), narrow = true)
                }
            }
        }
    }
}
