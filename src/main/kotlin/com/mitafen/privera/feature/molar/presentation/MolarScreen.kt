/*
 * Runs a molar-mass tool. The formula field and the mass-table tabs send intents to a MolarStore,
 * and the screen redraws from the store's state: the formula, the table, the result and an
 * optional step. When the result is Done, the screen shows the element table, the derivation lines
 * and the answer. When step is non-null, these are revealed step by step; when step is null,
 * everything is shown at once. MolarTable lays the element rows out as columns and tints each row
 * by comparing its step with the current one. Step buttons clear focus before dispatching, so the
 * keyboard closes.
 */
package com.mitafen.privera.feature.molar.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.chem.MassTable
import com.mitafen.privera.core.chem.MolarCalculator
import com.mitafen.privera.core.chem.MolarLayout
import com.mitafen.privera.core.chem.MolarResult
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SegmentedTabs

@Composable
fun MolarScreen(store: MolarStore, navController: NavController) {
    // The state is collected with the lifecycle, so it is collected only while the screen is at
    // least STARTED, and each new state recomposes the whole screen.
    val state by store.state.collectAsStateWithLifecycle()
    val colors = MaterialTheme.colorScheme
    val chem = PriveraTheme.colors.chemistry
    val sp = PriveraTheme.spacing
    // Clear focus first, then dispatch the step action.
    val focus = LocalFocusManager.current
    // Formula edits do not go through this helper, because clearing focus on every keystroke would
    // close the keyboard while typing; only the step buttons use it.
    fun look(intent: MolarContract.Intent) {
        focus.clearFocus()
        store.dispatch(intent)
    }

    // Inside the content, the Column applies the scaffold padding and then consumes those insets,
    // so imePadding adds only what the keyboard covers beyond them. A tap anywhere on the
    // background clears focus.
    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Молярная масса",
                subtitle = "Инструмент",
                accent = chem.content,
                leading = { BackButton(onClick = { navController.popBackStack() }) },
            )
        },
        containerColor = colors.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .pointerInput(Unit) { detectTapGestures { focus.clearFocus() } }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = sp.gutter, vertical = sp.xl),
            verticalArrangement = Arrangement.spacedBy(sp.l),
        ) {
            // The field shows state.formula and sends each change as SetFormula, so the text
            // follows the store's value rather than local field state. Done on the keyboard only
            // drops focus.
            OutlinedTextField(
                value = state.formula,
                onValueChange = { store.dispatch(MolarContract.Intent.SetFormula(it)) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = PriveraTheme.text.mono,
                label = { Text("Формула") },
                placeholder = { Text("H2SO4") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                shape = MaterialTheme.shapes.medium,
            )
            // Above a font scale of 1.3, the first tab label is shortened so both tabs fit. For
            // example, at a scale of 1.5 the labels become "Школьные" and "Точные".
            val largeText = LocalDensity.current.fontScale > 1.3f
            val tableNames = if (largeText) listOf("Школьные", "Точные") else listOf("Школьные массы", "Точные")
            // Tab 0 stands for SCHOOL and tab 1 for any other table. When a tab is picked, 0 is
            // sent back as SCHOOL and anything else as EXACT.
            SegmentedTabs(
                labels = tableNames,
                selectedIndex = if (state.table == MassTable.SCHOOL) 0 else 1,
                onSelect = { store.dispatch(MolarContract.Intent.SetTable(if (it == 0) MassTable.SCHOOL else MassTable.EXACT)) },
            )
            // A Problem result shows only its message, with no table, lines or step controls.
            when (val result = state.result) {
                is MolarResult.Problem -> Text(
                    result.message,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                is MolarResult.Done -> {
                    val layout = result.layout
                    val step = state.step
                    MolarTable(layout = layout, step = step)
                    // With step 2, lines tagged with steps up to 2 are shown and later ones are
                    // dropped. With step null, every line is shown.
                    val visibleLines = layout.lines.filter { step == null || it.step <= step }
                    if (visibleLines.isNotEmpty()) {
                        CardGroup {
                            visibleLines.forEachIndexed { index, line ->
                                if (index > 0) GroupDivider(modifier = Modifier.padding(horizontal = sp.l))
                                // The line whose step equals the current step is drawn in the
                                // chemistry accent colour, so the newest line stands out. Earlier
                                // lines use the normal text colour.
                                Text(
                                    text = line.pieces.annotated(),
                                    color = if (step != null && line.step == step) chem.content else colors.onSurface,
                                    style = PriveraTheme.text.formula,
                                    modifier = Modifier.padding(horizontal = sp.l, vertical = 9.dp),
                                )
                            }
                        }
                    }
                    // The answer card appears when all steps are shown at once, or when step
                    // equals the number of captions. For example, with 3 captions, the answer
                    // appears at step 3.
                    if (step == null || step == layout.captions.size) {
                        AnswerCard(
                            containerColor = chem.container,
                            accent = chem.content,
                        ) {
                            Text(
                                text = layout.answer.annotated(),
                                color = chem.content,
                                style = PriveraTheme.text.formulaLarge,
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            )
                        }
                    }
                    // StepControls gets the captions and the current step. Each of its four
                    // callbacks passes through look, so focus is cleared before the store changes
                    // the step.
                    StepControls(
                        caption = layout.captions,
                        step = step,
                        onSteps = { look(MolarContract.Intent.StartSteps) },
                        onBack = { look(MolarContract.Intent.Back) },
                        onNext = { look(MolarContract.Intent.Next) },
                        onShowAll = { look(MolarContract.Intent.ShowAll) },
                    )
                }
            }
        }
    }
}

/**
 * Renders the per-element breakdown and shows nothing until the current step reaches
 * layout.tableStep.
 */
@Composable
private fun MolarTable(layout: MolarLayout, step: Int?) {
    val colors = MaterialTheme.colorScheme
    val chem = PriveraTheme.colors.chemistry
    val sp = PriveraTheme.spacing
    val mono = PriveraTheme.text.mono
    // Hidden until the table's step is revealed.
    if (step != null && layout.tableStep > step) return
    // Each column pairs a header, built from Piece values, with a function that turns a row index
    // into cell text. The two mass columns are formatted through MolarCalculator.number, and the
    // header for the third column is built from "A" plus a Sub piece "r".
    val columns = buildList<Pair<List<Piece>, (Int) -> String>> {
        add(listOf(Piece.Plain("Элемент")) to { i -> layout.rows[i].symbol })
        add(listOf(Piece.Plain("Атомов")) to { i -> layout.rows[i].count.toString() })
        add(listOf(Piece.Plain("A"), Piece.Sub("r")) to { i -> MolarCalculator.number(layout.rows[i].mass) })
        add(listOf(Piece.Plain("Масса")) to { i -> MolarCalculator.number(layout.rows[i].total) })
    }
    // Rows of later steps stay transparent (keeping alignment, no layout shift),
    // rows of the current step are highlighted, the rest use the normal colour.
    fun tint(stepOfRow: Int): Color = when {
        // For example, at step 1 a row tagged 0 uses the normal colour, a row tagged 1 is
        // highlighted, and a row tagged 2 is transparent. With step null, every row uses the
        // normal colour.
        step == null -> colors.onSurface
        stepOfRow > step -> Color.Transparent
        stepOfRow == step -> chem.content
        else -> colors.onSurface
    }
    // Columns, not rows: element symbol, atom count, atomic mass and total mass
    // each read top-to-bottom in their own column.
    CardGroup {
        // The row scrolls sideways, so long values or many columns do not squeeze the cells.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = sp.l, vertical = sp.m),
            horizontalArrangement = Arrangement.spacedBy(sp.xl),
            verticalAlignment = Alignment.Top,
        ) {
            // Each column is aligned to the end, so numbers of different lengths line up on their
            // last digit.
            columns.forEach { (header, value) ->
                Column(horizontalAlignment = Alignment.End) {
                    Box(
                        modifier = Modifier.height(32.dp), // headers share a fixed-height band
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        Text(
                            text = header.annotated(),
                            color = PriveraTheme.colors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Every column walks all row indices, including hidden rows, which are drawn
                    // transparent rather than skipped. This keeps the i-th cell at the same height
                    // in all four columns.
                    layout.rows.indices.forEach { i ->
                        Text(
                            text = value(i),
                            color = tint(layout.rows[i].step),
                            style = mono,
                        )
                    }
                }
            }
        }
    }
}
