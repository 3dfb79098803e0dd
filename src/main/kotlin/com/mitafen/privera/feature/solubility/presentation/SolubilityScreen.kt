/*
 * Draws the solubility tool screen from the store's state, which holds the chosen cation and anion
 * as indices into SolubilityTable. The same pair of indices sets the highlighted cell in the grid
 * and picks the substance shown in the card below it. Tapping a grid cell sends an Intent.Select
 * with that cell's row and column indices to the store, and any new state collected from the store
 * redraws the highlight and the card. The legend and the grid both get their colors from
 * cellColors, so a swatch always matches the cells of the same kind.
 */
package com.mitafen.privera.feature.solubility.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.chem.Solubility
import com.mitafen.privera.core.chem.SolubilityTable
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel

/** Таблица растворимости: легенда, сетка катионов и анионов, карточка выбранного вещества и правила. */
@Composable
fun SolubilityScreen(store: SolubilityStore, navController: NavController) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new state value recomposes the screen.
    val state by store.state.collectAsStateWithLifecycle()
    val chemistry = PriveraTheme.colors.chemistry
    val spacing = PriveraTheme.spacing

    // The Scaffold's inner padding is applied before verticalScroll, which keeps content clear of
    // the header. The spacing padding comes after the scroll, so it scrolls together with the
    // content.
    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Таблица растворимости",
                eyebrow = "Инструмент",
                accent = chemistry.content,
                navigation = { BackButton { navController.popBackStack() } },
            )
        },
        containerColor = androidx.compose.material3.MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter, vertical = spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(spacing.l),
        ) {
            Legend()
            // The grid gets only indices and a callback. Its (cation, anion) pair is wrapped into
            // Intent.Select unchanged, so both sides must use the same index order as
            // SolubilityTable.cations and SolubilityTable.anions.
            Grid(
                chosenCation = state.cation,
                chosenAnion = state.anion,
                onSelect = { cation, anion -> store.dispatch(SolubilityContract.Intent.Select(cation, anion)) },
            )
            // The card indexes the table lists directly with the state's indices. These must stay
            // within the bounds of cations and anions, or the list lookup throws.
            SubstanceCard(cation = state.cation, anion = state.anion)

            // widthIn(max = 560.dp) comes before fillMaxWidth, so the block fills the screen width
            // but never goes past 560dp. The legend, the grid and the card use the same cap, so
            // all four line up.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.s),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionLabel(text = "Запомнить без таблицы", accent = chemistry.content)
                // Rules are drawn in list order, each behind a bullet sign.
                RULES.forEach { rule ->
                    Text(
                        text = "• $rule",
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Fixed rule texts shown under the section label; editing this list changes the screen with no
 * other code involved.
 */
private val RULES = listOf(
    "Все нитраты растворимы.",
    "Все соли натрия, калия и аммония растворимы.",
    "Все кислоты растворимы, кроме кремниевой.",
    "Из оснований растворимы только щёлочи — гидроксиды натрия, калия, бария и частично кальция.",
)

/** Фон ячейки и цвет её буквы по растворимости. */
@Composable
private fun cellColors(s: Solubility): Pair<Color, Color> {
    val chemistry = PriveraTheme.colors.chemistry
    val colors = PriveraTheme.colors
    // The when covers every Solubility entry with no else branch, so adding an entry stops
    // compilation here until it gets colors. INSOLUBLE swaps the accent to the background,
    // SLIGHTLY uses the lighter accent container, and NONE and UNKNOWN share the same muted look.
    return when (s) {
        Solubility.INSOLUBLE -> chemistry.content to colors.card
        Solubility.SLIGHTLY -> chemistry.container to chemistry.content
        Solubility.SOLUBLE -> colors.card to androidx.compose.material3.MaterialTheme.colorScheme.onSurface
        Solubility.NONE, Solubility.UNKNOWN -> colors.well to colors.muted
    }
}

/**
 * Shows one swatch and one caption for each Solubility entry. FlowRow wraps them onto new lines
 * when the width runs out.
 */
@Composable
private fun Legend() {
    val spacing = PriveraTheme.spacing
    FlowRow(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.m),
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
    ) {
        // entries come in declaration order, so the legend follows the enum order, not the order
        // of the grid.
        Solubility.entries.forEach { s ->
            val (back, ink) = cellColors(s)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.xs),
            ) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .background(back, RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(s.letter, color = ink, style = PriveraTheme.text.mono)
                }
                // These captions are separate from s.word, which the grid's accessibility text and
                // the card use. Changing one does not change the other, and this when also must
                // cover every entry.
                val word = when (s) {
                    Solubility.INSOLUBLE -> "нерастворимо"
                    Solubility.SLIGHTLY -> "малорастворимо"
                    Solubility.SOLUBLE -> "растворимо"
                    Solubility.NONE -> "разлагается водой"
                    Solubility.UNKNOWN -> "нет сведений"
                }
                Text(
                    word,
                    color = PriveraTheme.colors.muted,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Lays out a fixed cation column on the left and a horizontally scrolling row of anion columns.
 * Every box is cellHeight tall, and rows use the same 2dp gap, so each cation label lines up with
 * its row of cells.
 */
@Composable
private fun Grid(
    chosenCation: Int,
    chosenAnion: Int,
    onSelect: (Int, Int) -> Unit,
) {
    val chemistry = PriveraTheme.colors.chemistry
    val ink = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
    val muted = PriveraTheme.colors.muted
    val header = androidx.compose.material3.MaterialTheme.typography.labelSmall
    val cellHeight = 34.dp
    val cellWidth = 30.dp
    // Width of the cation label column; labels longer than this are not given more room.
    val first = 48.dp

    CardGroup(modifier = Modifier.widthIn(max = 560.dp)) {
        Row(
            modifier = Modifier.padding(PriveraTheme.spacing.s),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // An empty box of header height stands in for the anion header row, so the first
                // cation label lines up with the first row of cells.
                Box(modifier = Modifier.width(first).height(cellHeight))
                SolubilityTable.cations.forEachIndexed { i, cation ->
                    val chosen = i == chosenCation
                    Box(
                        modifier = Modifier
                            .width(first)
                            .height(cellHeight),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            text = cation.pieces.annotated(),
                            color = if (chosen) chemistry.content else muted,
                            fontWeight = if (chosen) FontWeight.Bold else null,
                            style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }

            // weight(1f) gives the anion columns whatever width the label column leaves.
            // horizontalScroll lets them run wider than that instead of shrinking.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SolubilityTable.anions.forEachIndexed { j, anion ->
                    val chosen = j == chosenAnion
                    // IntrinsicSize.Max sizes each column to its widest child, which is usually
                    // the anion header formula. widthIn(min = cellWidth) keeps short headers at
                    // least 30dp wide, and the cells below use fillMaxWidth so they match that
                    // width.
                    Column(
                        modifier = Modifier
                            .width(IntrinsicSize.Max)
                            .widthIn(min = cellWidth),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(cellHeight),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = anion.pieces.annotated(),
                                color = if (chosen) chemistry.content else muted,
                                fontWeight = if (chosen) FontWeight.Bold else null,
                                style = header,
                                modifier = Modifier.padding(horizontal = 2.dp),
                            )
                        }
                        // Looping over cations.indices gives each column exactly one cell per
                        // cation label, in the same order as the left column.
                        SolubilityTable.cations.indices.forEach { i ->
                            val s = SolubilityTable.at(i, j)
                            val (back, ink2) = cellColors(s)
                            // Only the cell matching both chosen indices gets the border; a
                            // matching row or column alone only makes its label bold.
                            val chosenCell = i == chosenCation && j == chosenAnion
                            val substance = SolubilityTable.substance(i, j).plain
                            val shape = RoundedCornerShape(4.dp)
                            // Background is drawn first and the border is added on top of it only
                            // for the chosen cell. The empty Modifier leaves the other cells
                            // unchanged.
                            val cellModifier = Modifier
                                .fillMaxWidth()
                                .height(cellHeight)
                                .background(back, shape)
                                .then(if (chosenCell) Modifier.border(2.dp, ink, shape) else Modifier)
                                .clickable { onSelect(i, j) }
                                .semantics {
                                    // Screen readers hear the substance's plain formula and its
                                    // solubility word instead of the bare letter shown in the
                                    // cell.
                                    contentDescription = "$substance — ${s.word}"
                                }
                            Box(modifier = cellModifier, contentAlignment = Alignment.Center) {
                                Text(s.letter, color = ink2, style = PriveraTheme.text.mono)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Карточка выбранного вещества: формула, ионы, название, растворимость и заметка. */
@Composable
private fun SubstanceCard(cation: Int, anion: Int) {
    // Looks up the substance with the same (cation, anion) pair as the grid cell. The ion entries
    // below are used only for the "from … and …" line.
    val substance = SolubilityTable.substance(cation, anion)
    val chemistry = PriveraTheme.colors.chemistry
    val spacing = PriveraTheme.spacing
    val c = SolubilityTable.cations[cation]
    val a = SolubilityTable.anions[anion]

    CardGroup(modifier = Modifier.widthIn(max = 560.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(spacing.l),
            verticalArrangement = Arrangement.spacedBy(spacing.s),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.m),
            ) {
                Text(
                    text = substance.pieces.annotated(),
                    color = chemistry.content,
                    style = PriveraTheme.text.formulaLarge,
                )
                // Builds one list of pieces: the word "из ", the cation's pieces, " и ", then the
                // anion's pieces. The spread operator puts the ion pieces inline, so annotated()
                // formats the whole line as one text.
                Text(
                    text = listOf(Piece.Plain("из "), *c.pieces.toTypedArray(), Piece.Plain(" и "), *a.pieces.toTypedArray())
                        .annotated(),
                    color = PriveraTheme.colors.muted,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
            }
            // Only the first character is capitalized; the rest of the name keeps its stored case.
            Text(
                text = substance.name.replaceFirstChar { it.uppercase() },
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            )
            // The precipitate color is added after a dash only when substance.color is not null.
            // The line uses the normal text color only for SOLUBLE; every other value shows in the
            // accent.
            Text(
                text = substance.solubility.word.replaceFirstChar { it.uppercase() } +
                    (substance.color?.let { " — осадок: $it" } ?: ""),
                color = if (substance.solubility == Solubility.SOLUBLE)
                    androidx.compose.material3.MaterialTheme.colorScheme.onSurface
                else
                    chemistry.content,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
            // A null note leaves out the line completely instead of drawing empty text.
            substance.note?.let {
                Text(
                    text = it,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
