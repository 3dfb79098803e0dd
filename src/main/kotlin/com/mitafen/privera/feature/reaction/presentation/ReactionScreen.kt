/*
 * Renders the calculator for a reaction equation and routes every user action to a `ReactionStore`
 * as a `ReactionContract.Intent`. The screen reads the store's state and draws the equation field
 * first. Once the parsed result lists substances, it also shows a "given" picker with a value
 * field and a "find" picker. Below these it draws either the problem message or the solution
 * lines, filtered by the current step, followed by the answer and the step controls. Chip, tab and
 * step actions pass through `look`, which drops keyboard focus before dispatching; typing
 * dispatches directly, so the keyboard stays open.
 */
package com.mitafen.privera.feature.reaction.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.core.reaction.Quantity
import com.mitafen.privera.core.reaction.ReactionResult
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.components.annotated
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.periodic.presentation.InkChip

/** Quantity kinds with their tab labels, in [Quantity] order, for the given/find segmented tabs. */
private val QUANTITIES = listOf(
    Quantity.MASS to "масса",
    Quantity.AMOUNT to "молы",
    Quantity.VOLUME to "объём"
)

/**
 * Calculation by a reaction equation: pick the given substance and its amount,
 * pick the wanted one, and see the solution lines, optionally revealed step by step.
 */
@Composable
fun ReactionScreen(
    store: ReactionStore,
    navController: NavController,
) {
    // `collectAsStateWithLifecycle` stops collecting while the lifecycle is below STARTED, and
    // each new state emitted by the store recomposes the whole screen.
    val state by store.state.collectAsStateWithLifecycle()
    val colors = MaterialTheme.colorScheme
    val chemistry = PriveraTheme.colors.chemistry
    val spacing = PriveraTheme.spacing
    // This one focus manager is shared by the tap-anywhere handler, the Done key of the value
    // field and every call to `look`, so each of them dismisses the same keyboard.
    val focus = LocalFocusManager.current

    // The Column applies the scaffold padding and then consumes those insets, so `imePadding` adds
    // only the part of the keyboard height not already covered by that padding. The tap detector
    // clears focus when the user taps empty space.
    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Расчёт по уравнению",
                label = "Инструмент",
                inkColor = chemistry.content,
                navigation = {
                    BackButton(onClick = { navController.popBackStack() })
                }
            )
        },
        containerColor = colors.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .pointerInput(Unit) { detectTapGestures { focus.clearFocus() } }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter, vertical = spacing.xl),
            verticalArrangement = Arrangement.spacedBy(spacing.l)
        ) {
            // The field always shows `state.equation`, so each keystroke appears only after the
            // store has handled `SetEquation`. The ASCII keyboard with autocorrect off suits
            // formulas written as in the placeholder.
            OutlinedTextField(
                value = state.equation,
                onValueChange = { store.dispatch(ReactionContract.Intent.SetEquation(it)) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = PriveraTheme.text.mono,
                label = { Text("Уравнение реакции") },
                placeholder = { Text("2H2 + O2 = 2H2O") },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Next
                ),
                singleLine = true,
                shape = MaterialTheme.shapes.medium
            )

            // Substances are read from the result whichever variant it is, so the pickers can stay
            // visible even while a `Problem` message is shown below them.
            val substances = state.result.substances
            // With an empty substance list there is nothing to choose, so the pickers and the
            // value field are left out entirely.
            if (substances.isNotEmpty()) {
                Picker(
                    title = "Дано",
                    substances = substances,
                    chosen = state.given,
                    quantity = state.givenQuantity,
                    onSubstance = { look(focus, store, ReactionContract.Intent.SetGiven(it)) },
                    onQuantity = { look(focus, store, ReactionContract.Intent.SetGivenQuantity(it)) }
                )
                // The value is kept as raw text in state. Its label follows the chosen given
                // quantity, for example "Масса, г" when MASS is selected.
                OutlinedTextField(
                    value = state.value,
                    onValueChange = { store.dispatch(ReactionContract.Intent.SetValue(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = PriveraTheme.text.mono,
                    label = { Text(quantityLabel(state.givenQuantity)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium
                )
                // The "find" picker reuses the same substance list, so its chosen index also
                // refers to a position in `state.result.substances`.
                Picker(
                    title = "Найти",
                    substances = substances,
                    chosen = state.find,
                    quantity = state.findQuantity,
                    onSubstance = { look(focus, store, ReactionContract.Intent.SetFind(it)) },
                    onQuantity = { look(focus, store, ReactionContract.Intent.SetFindQuantity(it)) }
                )
            }

            when (val result = state.result) {
                is ReactionResult.Problem ->
                    Text(
                        text = result.message,
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )

                is ReactionResult.Done -> {
                    val layout = result.layout
                    val step = state.step
                    // A null step means show everything. Otherwise only lines tagged with a step
                    // up to the current one are kept: lines tagged 1, 1, 2, 3 with step 2 leave
                    // the first three.
                    val shown = layout.lines.filter { step == null || it.step <= step }
                    // This check skips the card group when the current step has no lines yet, so
                    // no empty card is drawn.
                    if (shown.isNotEmpty()) {
                        CardGroup {
                            // A divider goes before every line except the first, so it appears
                            // only between lines.
                            shown.forEachIndexed { index, line ->
                                if (index > 0) {
                                    GroupDivider(modifier = Modifier.padding(horizontal = spacing.l))
                                }
                                // In step mode, lines from the current step are inked in the
                                // chemistry color and earlier ones use the plain surface color.
                                // With step null, every line is plain.
                                Text(
                                    text = line.pieces.annotated(),
                                    modifier = Modifier.padding(
                                        horizontal = spacing.l,
                                        vertical = 9.dp
                                    ),
                                    color = if (step != null && line.step == step) chemistry.content
                                        else colors.onSurface,
                                    style = PriveraTheme.text.formula
                                )
                            }
                        }
                    }

                    // The answer shows in full mode or once the step equals the caption count.
                    // With three captions it appears at step 3, not at steps 0 to 2.
                    if (step == null || step == layout.captions.size) {
                        AnswerCard(containerColor = chemistry.container, contentColor = chemistry.content) {
                            Text(
                                text = layout.answer.annotated(),
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                                color = chemistry.content,
                                style = PriveraTheme.text.formulaLarge
                            )
                        }
                    }

                    // All four step actions go through `look`, so pressing a control also closes
                    // the keyboard before the step changes.
                    StepControls(
                        captions = layout.captions,
                        step = step,
                        onStart = { look(focus, store, ReactionContract.Intent.StartSteps) },
                        onBack = { look(focus, store, ReactionContract.Intent.Back) },
                        onForward = { look(focus, store, ReactionContract.Intent.Next) },
                        onAll = { look(focus, store, ReactionContract.Intent.ShowAll) }
                    )
                }
            }
        }
    }
}

/** What a `mass / amount / volume` value is called on screen, and in which units. */
private fun quantityLabel(quantity: Quantity) = when (quantity) {
    // The `when` is an expression body over `Quantity`, so it must cover every constant. A new
    // constant will not compile until it gets a label here.
    Quantity.MASS -> "Масса, г"
    Quantity.AMOUNT -> "Количество вещества, моль"
    Quantity.VOLUME -> "Объём газа при н. у., л"
}

/** Clears focus (closing the keyboard) and dispatches [intent]. */
private fun look(
    focus: FocusManager,
    store: ReactionStore,
    intent: ReactionContract.Intent,
) {
    // Focus is cleared before the dispatch, so an open text field loses focus and the keyboard
    // closes before the state change redraws the screen.
    focus.clearFocus()
    store.dispatch(intent)
}

/**
 * One "choose the substance, then its unit" block — used for both the given and
 * the wanted side.
 */
@Composable
private fun Picker(
    title: String,
    substances: List<List<Piece>>,
    chosen: Int,
    quantity: Quantity,
    onSubstance: (Int) -> Unit,
    onQuantity: (Quantity) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    val chemistry = PriveraTheme.colors.chemistry
    // The block has a section title, a row of substance chips and a tab row for the unit, spaced
    // by the small gutter.
    Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
        SectionLabel(text = title, color = chemistry.content)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
            // Chips are identified by list position: `chosen` is compared with the index, and
            // `onSubstance` receives the index. A `chosen` outside the list therefore highlights
            // no chip.
            substances.forEachIndexed { index, formula ->
                InkChip(
                    selected = index == chosen,
                    onClick = { onSubstance(index) },
                    label = { Text(formula.annotated()) }
                )
            }
        }
        // The tab index is found by looking up `quantity` in `QUANTITIES`, and a tapped tab index
        // maps back through the same list. Reordering `QUANTITIES` therefore changes both the
        // labels and the mapping together.
        SegmentedTabs(
            labels = QUANTITIES.map { it.second },
            selected = QUANTITIES.indexOfFirst { it.first == quantity },
            onSelect = { onQuantity(QUANTITIES[it].first) }
        )
    }
}
