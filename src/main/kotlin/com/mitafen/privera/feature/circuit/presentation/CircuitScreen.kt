/*
 * Draws the resistor-circuit tool from the state of a CircuitStore and turns every user action
 * into an Intent sent back to that store. The state is collected with the lifecycle, so each store
 * update recomposes the diagram, the resistance fields, the known-value controls and the result.
 * Buttons, tabs and step controls go through look, which clears focus before dispatching. Text
 * edits dispatch directly. The result is either a problem message or a laid-out solution, whose
 * formula lines and final table are revealed step by step according to state.step.
 */
package com.mitafen.privera.feature.circuit.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.circuit.CircuitResult
import com.mitafen.privera.core.circuit.Known
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.feature.circuit.CircuitPreset
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent
import com.mitafen.privera.feature.mathtool.LabeledNumberField
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.ToolTable
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import com.mitafen.privera.navigation.CircuitRoute

/**
 * Экран цепи резисторов: готовые схемы, чертёж с выбором резистора, правка схемы,
 * известное U или I и таблица токов, напряжений и мощностей с пошаговым решением.
 */
@Composable
internal fun CircuitScreen(
    route: CircuitRoute,
    store: CircuitStore,
    navController: NavController,
) {
    val colors = PriveraTheme.colors
    val spacing = PriveraTheme.spacing
    val colorScheme = MaterialTheme.colorScheme
    val monoFamily = monoFamily()
    val state by store.state.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    // One decimal-keyboard setting shared by every resistance field and the known-value field.
    val numberKeys = KeyboardOptions(keyboardType = KeyboardType.Decimal)

    // The store reads the route's preset once; later visits keep the edited circuit.
    LaunchedEffect(route.preset) { store.dispatch(Intent.Open(route.preset)) }

    // Clearing focus first closes the keyboard when a button, tab or step control is used. The
    // text fields dispatch without it, so typing keeps focus.
    fun look(intent: Intent) {
        focusManager.clearFocus()
        store.dispatch(intent)
    }

    MathToolScaffold(title = "Цепь резисторов", navController = navController, subject = colors.physics) {
        // selected is null, so no preset tab stays highlighted. The tab index picks
        // CircuitPreset.entries by position, so these three labels must follow the enum's
        // declaration order: tapping index 2 loads MIXED.
        SegmentedTabs(
            options = listOf("Последовательно", "Параллельно", "Смешанно"),
            selected = null,
            onSelect = { index -> look(Intent.Preset(CircuitPreset.entries[index])) },
        )
        CardGroup {
            Column(
                modifier = Modifier.padding(spacing.m),
                verticalArrangement = Arrangement.spacedBy(spacing.m),
            ) {
                CircuitDiagram(
                    circuit = state.circuit,
                    ohms = state.ohms,
                    selected = state.selected,
                    colors = colors.physics,
                    onSelect = { look(Intent.Select(it)) },
                )
                ToolHint("Нажмите на резистор или группу, чтобы добавить к ним резистор или убрать их.")
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                    // Both add buttons share the circuit's canAdd condition. The remove button is
                    // enabled only while something is selected.
                    OutlinedButton(
                        onClick = { look(Intent.AddSeries) },
                        enabled = state.circuit.canAdd,
                    ) { Text("+ последовательно") }
                    OutlinedButton(
                        onClick = { look(Intent.AddParallel) },
                        enabled = state.circuit.canAdd,
                    ) { Text("+ параллельно") }
                    OutlinedButton(
                        onClick = { look(Intent.Remove) },
                        enabled = state.selected != null,
                    ) { Text("Убрать") }
                }
            }
        }

        CardGroup {
            Column(
                modifier = Modifier.padding(spacing.l),
                verticalArrangement = Arrangement.spacedBy(spacing.m),
            ) {
                // Fields are laid out three per row in the order of circuit.resistors, so five
                // resistors give rows of three and two. Each field has weight 1f, so the fields of
                // a shorter row grow to fill it. Values are keyed by resistor id, and a resistor
                // with no entry shows an empty field. The label uses circuit.number(id) rather
                // than the id itself.
                state.circuit.resistors.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                        row.forEach { resistor ->
                            LabeledNumberField(
                                value = state.ohms[resistor.id].orEmpty(),
                                label = "R${state.circuit.number(resistor.id)}, Ом",
                                onChange = { store.dispatch(Intent.SetOhms(resistor.id, it)) },
                                keyboardOptions = numberKeys,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
                GroupDivider()
                // The selected tab is the Known ordinal, and a tap maps the index back through
                // Known.entries, so these labels must stay in Known's declaration order. The value
                // field below appears only for a known other than NONE.
                SegmentedTabs(
                    options = listOf("Ничего", "Напряжение U", "Сила тока I"),
                    selected = state.known.ordinal,
                    onSelect = { index -> look(Intent.SetKnown(Known.entries[index])) },
                )
                if (state.known != Known.NONE) {
                    // The known value belongs to the selected resistor, or to the whole
                    // circuit when nothing is selected.
                    val at = state.knownAt
                    // The label combines the quantity and where it applies, e.g. "U, В на R2" or
                    // "I, А всей цепи".
                    LabeledNumberField(
                        value = state.knownText,
                        label = (if (state.known == Known.VOLTAGE) "U, В" else "I, А") +
                            (at?.let { " на R${state.circuit.number(it)}" } ?: " всей цепи"),
                        onChange = { store.dispatch(Intent.SetKnownText(it)) },
                        keyboardOptions = numberKeys,
                    )
                    // This button toggles the target. From the whole circuit it switches to the
                    // current selection, which stays null if nothing is selected. Otherwise it
                    // switches back to the whole circuit.
                    OutlinedButton(onClick = {
                        look(Intent.SetKnownAt(if (at == null) state.selected else null))
                    }) {
                        Text(if (at == null) "Задать для выбранного резистора" else "Задать для всей цепи")
                    }
                }
            }
        }

        when (val result = state.result) {
            is CircuitResult.Problem -> ToolMessage(result.message)
            is CircuitResult.Done -> {
                val layout = result.layout
                val step = state.step
                // A null step shows every line. Otherwise only lines whose step is at most the
                // current one are shown, so at step 2 the lines tagged 1 and 2 appear, and the
                // line of the current step is tinted in the physics colour.
                val visibleLines = layout.lines.filter { line -> step == null || line.step <= step }
                if (visibleLines.isNotEmpty()) {
                    CardGroup {
                        visibleLines.forEach { line ->
                            Text(
                                text = annotated(line.pieces).mathText(monoFamily),
                                style = PriveraTheme.text.formula,
                                color = if (step != null && line.step == step) colors.physics.content else colorScheme.onSurface,
                                modifier = Modifier.padding(horizontal = spacing.l, vertical = 6.dp),
                            )
                        }
                    }
                }
                // The table shows when all steps are displayed or when the step equals the number
                // of captions, meaning the last step has been reached.
                if (step == null || step == layout.captions.size) {
                    AnswerCard {
                        // The total row is appended after the per-resistor rows. Each row's name
                        // pieces are joined into plain text, and a missing current, voltage or
                        // power is shown as a dash.
                        ToolTable(
                            headers = listOf("", "R, Ом", "I, А", "U, В", "P, Вт"),
                            rows = (layout.rows + layout.total).map { row ->
                                listOf(
                                    row.name.joinToString("") { it.text },
                                    row.resistance,
                                    row.current ?: "—",
                                    row.voltage ?: "—",
                                    row.power ?: "—",
                                )
                            },
                            ink = colors.physics.content,
                        )
                    }
                }
                // Every step action also goes through look, so the keyboard closes while stepping.
                StepControls(
                    captions = layout.captions,
                    step = step,
                    onStart = { look(Intent.StartSteps) },
                    onBack = { look(Intent.Back) },
                    onNext = { look(Intent.Next) },
                    onShowAll = { look(Intent.ShowAll) },
                )
            }
        }
    }
}
