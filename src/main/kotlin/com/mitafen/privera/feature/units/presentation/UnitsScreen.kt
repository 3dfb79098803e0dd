/*
 * Draws a unit-conversion screen from the state of a `UnitsStore`, and turns each user action into
 * a `UnitsContract` intent sent back to that store. The layout has a scrollable row of quantity
 * chips, a value field with from/to unit pickers, and then either a problem message or a
 * step-by-step worked conversion ending in an answer card. When the route first appears or
 * changes, the screen sends `Open` with the route's quantity. While stepping, `state.step`
 * controls how many formula lines are shown; a null step shows every line and the answer.
 */
package com.mitafen.privera.feature.units.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.SubjectAccent
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.calculus.markup
import com.mitafen.privera.core.units.Quantity
import com.mitafen.privera.core.units.Units
import com.mitafen.privera.core.units.UnitsResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import com.mitafen.privera.feature.periodic.presentation.InkChip
import com.mitafen.privera.icons.swapIcon
import com.mitafen.privera.navigation.UnitsRoute

@Composable
fun UnitsScreen(route: UnitsRoute, store: UnitsStore, navController: NavController) {
    // The state is collected with lifecycle awareness, so the screen recomposes on each new store
    // state only while the lifecycle is active.
    val state by store.state.collectAsStateWithLifecycle()
    val scheme = MaterialTheme.colorScheme
    val physics = PriveraTheme.colors.physics
    val spacing = PriveraTheme.spacing
    val focus = LocalFocusManager.current
    val mono = monoFamily()
    // If `byId` finds no quantity for the state's id, the first entry of `Units.all` is used
    // instead, so the chips and unit rows always have a quantity to draw.
    val quantity = Units.byId(state.quantity) ?: Units.all.first()
    // `look` clears keyboard focus before dispatching, so choosing a chip, swapping or stepping
    // closes the keyboard. Value edits and the π chip dispatch directly, so typing keeps focus.
    fun look(intent: UnitsContract.Intent) {
        focus.clearFocus()
        store.dispatch(intent)
    }
    // The effect is keyed on `route`, so `Open` is sent again only when the route changes, not on
    // every recomposition.
    LaunchedEffect(route) { store.dispatch(UnitsContract.Intent.Open(route.quantity)) }
    Scaffold(
        topBar = {
            NotebookHeader("Перевод единиц", null, "Инструмент", physics.content, {
                BackButton { navController.popBackStack() }
            })
        },
        containerColor = scheme.background,
    ) { padding ->
        SubjectAccent(physics) {
            // The order of modifiers matters here. Scaffold padding is applied and then consumed
            // as insets, so `imePadding` adds only the keyboard height beyond it. A tap anywhere
            // on the column that no child consumes clears focus.
            Column(Modifier.fillMaxSize().padding(padding)
                .consumeWindowInsets(padding).imePadding()
                .pointerInput(Unit) { detectTapGestures(onTap = { focus.clearFocus() }) }
                .verticalScroll(rememberScrollState())
                .padding(vertical = spacing.xl),
                verticalArrangement = Arrangement.spacedBy(spacing.l),
            ) {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = spacing.gutter),
                    horizontalArrangement = Arrangement.spacedBy(spacing.s),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (q in Units.all) {
                        // Selection is compared against the resolved `quantity`, so the fallback
                        // quantity is highlighted even when `state.quantity` did not match any id.
                        InkChip(q.id == quantity.id, { look(UnitsContract.Intent.SetQuantity(q.id)) }) { Text(q.title) }
                    }
                }
                Column(Modifier.padding(horizontal = spacing.gutter), verticalArrangement = Arrangement.spacedBy(spacing.l)) {
                    CardGroup {
                        Column(Modifier.padding(spacing.l), verticalArrangement = Arrangement.spacedBy(spacing.m)) {
                            // Radians mode applies only when an angle is converted from "рад". It
                            // changes the placeholder, switches to an ASCII keyboard and shows a π
                            // chip, so values such as π/6 can be entered.
                            val radians = quantity.kind == Quantity.Kind.ANGLE && state.from == "рад"
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(state.value,
                                    { store.dispatch(UnitsContract.Intent.SetValue(it)) },
                                    Modifier.weight(1f), label = { Text("Значение, ${state.from}") },
                                    placeholder = { Text(if (radians) "например, π/6" else "например, 2,5") },
                                    keyboardOptions = KeyboardOptions(
                                        autoCorrect = false,
                                        keyboardType = if (radians) KeyboardType.Ascii else KeyboardType.Decimal,
                                        imeAction = ImeAction.Done,
                                    ),
                                    keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                                    singleLine = true, textStyle = PriveraTheme.text.monoLarge,
                                    shape = MaterialTheme.shapes.medium)
                                if (radians) {
                                    // The chip appends "π" to the current text, so "2" becomes
                                    // "2π". It does not clear focus, so typing can go on.
                                    InkChip(false, { store.dispatch(UnitsContract.Intent.SetValue(state.value + "π")) },
                                        modifier = Modifier.padding(start = spacing.s)) { Text("π") }
                                }
                                IconButton({ look(UnitsContract.Intent.Swap) }) {
                                    Icon(swapIcon, "Поменять единицы местами", tint = physics.content)
                                }
                            }
                            // Both rows list units from the same quantity, and each row dispatches
                            // only the symbol the user chose.
                            UnitRow("Из", quantity, state.from) { look(UnitsContract.Intent.SetFrom(it)) }
                            UnitRow("В", quantity, state.to) { look(UnitsContract.Intent.SetTo(it)) }
                        }
                    }
                    // Only the `Problem` and `Done` results produce output here; for any other
                    // value of `state.result`, nothing is drawn below the input card.
                    when (val result = state.result) {
                        is UnitsResult.Problem ->
                            Text(result.message, color = scheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium)
                        is UnitsResult.Done -> {
                            val layout = result.layout
                            val step = state.step
                            // With a null step, all lines are kept; otherwise only lines whose
                            // step number is at most the current step are kept. For example, at
                            // step 1, lines tagged 0 and 1 are shown and lines tagged 2 are not.
                            val lines = layout.lines.filter { step == null || it.step <= step }
                            CardGroup {
                                lines.forEachIndexed { index, line ->
                                    if (index > 0 && line.step != lines[index - 1].step)
                                        GroupDivider(Modifier.padding(horizontal = spacing.l))
                                    Text(mathText(line.pieces.annotated(), mono),
                                        modifier = Modifier.padding(horizontal = spacing.l, vertical = 9.dp),
                                        color = if (step != null && line.step == step) physics.content else scheme.onSurface,
                                        style = PriveraTheme.text.formula)
                                }
                            }
                            // The answer card appears when everything is shown, or when the step
                            // equals the number of captions. For example, with 3 captions it
                            // appears at step 3.
                            if (step == null || step == layout.captions.size)
                                AnswerCard(null, null, physics.container, physics.content) {
                                    Text(mathText(layout.answer.annotated(), mono), color = physics.content,
                                        style = PriveraTheme.text.formulaLarge)
                                }
                            // The callbacks are passed by position: start, back, next, show all.
                            // The last lambda turns each caption's markup into annotated text.
                            StepControls(layout.captions, step, { look(UnitsContract.Intent.StartSteps) },
                                { look(UnitsContract.Intent.Back) }, { look(UnitsContract.Intent.Next) },
                                { look(UnitsContract.Intent.ShowAll) }, { markup(it).annotated() })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a labelled, wrapping set of chips, one per unit of the quantity. A chip is highlighted
 * when its symbol equals `selected`, and `onSelect` receives the tapped unit's symbol.
 */
@Composable
private fun UnitRow(name: String, quantity: Quantity, selected: String, onSelect: (String) -> Unit) {
    val spacing = PriveraTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
        SectionLabel(name, accent = PriveraTheme.colors.physics.content)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.s),
            verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
            for (unit in quantity.units) {
                // Because selection matches by symbol, any units that share a symbol are
                // highlighted together.
                InkChip(unit.symbol == selected, { onSelect(unit.symbol) }) { Text(unit.symbol) }
            }
        }
    }
}
