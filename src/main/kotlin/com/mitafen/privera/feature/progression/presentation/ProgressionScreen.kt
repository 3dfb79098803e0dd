/*
 * Renders the progression calculator from a store's state. Every edit, tab switch and step button
 * sends an intent to the store, and the screen redraws from the state the store emits. The input
 * card changes with mode and sheet. Geometric mode adds a kind selector. The infinite sheet asks
 * only for the first term, step and sum, while the other sheet also asks for n, the n-th term, an
 * index k and its term. A Done result shows its layout's blocks up to the current step plus step
 * controls, and a Problem result shows a message instead.
 */
package com.mitafen.privera.feature.progression.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.calculus.markup
import com.mitafen.privera.core.progression.GeometricKind
import com.mitafen.privera.core.progression.ProgressionBlock
import com.mitafen.privera.core.progression.ProgressionField
import com.mitafen.privera.core.progression.ProgressionMode
import com.mitafen.privera.core.progression.ProgressionResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.feature.mathtool.LabeledNumberField
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.ToolTable
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import com.mitafen.privera.navigation.ProgressionRoute

/** Progression tool: inputs on top, step-through solution below. */
@Composable
fun ProgressionScreen(route: ProgressionRoute, store: ProgressionStore, navController: NavController) {
    // Each new state emitted by the store recomposes the screen; collection pauses while the
    // lifecycle is below STARTED.
    val state by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val spacing = PriveraTheme.spacing
    val scheme = MaterialTheme.colorScheme
    val accent = PriveraTheme.colors.math.content
    val mono = monoFamily()

    val input = state.input
    val sheet = state.sheet
    // Drives both the label of the step field and whether the geometric kind tabs appear.
    val arithmetic = state.mode == ProgressionMode.ARITHMETIC

    // Keyed on route, so Open runs on first composition and again only when a different route
    // arrives, not on every recomposition.
    LaunchedEffect(route) { store.dispatch(ProgressionContract.Intent.Open(route.mode)) }

    MathToolScaffold(title = "Прогрессии", navController = navController) {
        // The selected index maps to ProgressionMode.entries by position, so the tab order must
        // match the enum order; focus is cleared so no field keeps the keyboard open across a mode
        // change.
        SegmentedTabs(
            options = ProgressionMode.entries.map { it.title },
            selectedIndex = state.mode.ordinal,
            onSelected = { focus.clearFocus(); store.dispatch(ProgressionContract.Intent.SetMode(ProgressionMode.entries[it])) },
        )

        val result = state.result
        // Only a complete Problem is passed to the fields, so an incomplete result marks no field
        // as an error.
        val problem = (result as? ProgressionResult.Problem)?.takeIf { !it.incomplete }
        // The Ascii keyboard lets characters such as the "/" used for fractions be typed;
        // wholeNumber fields for n and k switch to the Number keyboard.
        val decimal = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next)
        val wholeNumber = decimal.copy(keyboardType = KeyboardType.Number)
        // onNext moves focus to the next field down; onDone applies only to fields that override
        // imeAction with Done, which are the last field of each sheet.
        val nextFocus = KeyboardActions(
            onDone = { focus.clearFocus() },
            onNext = { focus.moveFocus(FocusDirection.Down) },
        )

        // All inputs of the selected mode in one card.
        CardGroup {
            Column(
                Modifier.padding(spacing.l),
                verticalArrangement = Arrangement.spacedBy(spacing.m)
            ) {
                if (!arithmetic) {
                    // Same position-to-enum mapping as the mode tabs, here over
                    // GeometricKind.entries.
                    SegmentedTabs(
                        options = GeometricKind.entries.map { it.title },
                        selectedIndex = state.kind.ordinal,
                        onSelected = { focus.clearFocus(); store.dispatch(ProgressionContract.Intent.SetKind(GeometricKind.entries[it])) },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.s), verticalAlignment = Alignment.Top) {
                    // Arguments are positional: keyboard, actions, problem, value, label, field
                    // tag, change callback, modifier, and an optional override of the keyboard
                    // options.
                    NumberField(decimal, nextFocus, problem, input.first, "Первый член", ProgressionField.FIRST, { store.dispatch(ProgressionContract.Intent.SetFirst(it)) }, Modifier.weight(1f))
                    NumberField(decimal, nextFocus, problem, input.step, if (arithmetic) "Разность d" else "Знаменатель q", ProgressionField.STEP, { store.dispatch(ProgressionContract.Intent.SetStep(it)) }, Modifier.weight(1f))
                }
                if (sheet == ProgressionContract.Sheet.INFINITE) {
                    // In the infinite sheet the sum is the last field, so its Done action clears
                    // focus instead of moving on.
                    NumberField(decimal, nextFocus, problem, input.sum, "Сумма всех членов", ProgressionField.SUM, { store.dispatch(ProgressionContract.Intent.SetSum(it)) }, Modifier, decimal.copy(imeAction = ImeAction.Done))
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(spacing.s), verticalAlignment = Alignment.Top) {
                        NumberField(wholeNumber, nextFocus, problem, input.n, "Номер n", ProgressionField.N, { store.dispatch(ProgressionContract.Intent.SetN(it)) }, Modifier.weight(1f))
                        NumberField(decimal, nextFocus, problem, input.last, "n-й член", ProgressionField.LAST, { store.dispatch(ProgressionContract.Intent.SetLast(it)) }, Modifier.weight(1f))
                    }
                    NumberField(decimal, nextFocus, problem, input.sum, "Сумма первых n членов", ProgressionField.SUM, { store.dispatch(ProgressionContract.Intent.SetSum(it)) }, Modifier)
                    Row(horizontalArrangement = Arrangement.spacedBy(spacing.s), verticalAlignment = Alignment.Top) {
                        NumberField(wholeNumber, nextFocus, problem, input.index, "Ещё член: номер k", ProgressionField.INDEX, { store.dispatch(ProgressionContract.Intent.SetIndex(it)) }, Modifier.weight(1f))
                        // Last field of the finite sheet, hence the Done override.
                        NumberField(decimal, nextFocus, problem, input.member, "k-й член", ProgressionField.MEMBER, { store.dispatch(ProgressionContract.Intent.SetMember(it)) }, Modifier.weight(1f), decimal.copy(imeAction = ImeAction.Done))
                    }
                }
                ToolHint(
                    if (sheet == ProgressionContract.Sheet.INFINITE)
                        "|q| < 1. Заполните два поля из трёх — третье найдётся. Дробь пишется через «/»: 1/2."
                    else
                        "Заполните известные — хватит трёх, остальное найдётся. Дробь пишется через «/»: 1/2. Номер k без значения — найти k-й член."
                )
            }
        }

        // Incomplete problems use the muted onSurfaceVariant colour and the rest use the attention
        // colour; Done draws nothing here because it is handled below.
        when (result) {
            is ProgressionResult.Problem -> ToolMessage(
                result.message,
                if (result.incomplete) scheme.onSurfaceVariant else PriveraTheme.colors.attention
            )

            is ProgressionResult.Done -> Unit
        }

        if (result is ProgressionResult.Done) {
            val step = state.step
            val layout = result.layout

            layout.blocks.forEach { block ->
                when (block) {
                is ProgressionBlock.Formula -> {
                    // With step 2, lines tagged 0, 1 and 2 are kept and a line tagged 3 is
                    // dropped; a null step keeps every line.
                    val shown = block.lines.filter { isVisible(step, it.step) }
                    if (shown.isNotEmpty()) {
                        CardGroup {
                            shown.forEachIndexed { index, work ->
                                // Divider between lines of different steps.
                                if (index > 0 && work.step != shown[index - 1].step) {
                                    GroupDivider(Modifier.padding(horizontal = spacing.l))
                                }
                                // Only lines of the current step get the accent colour, so the
                                // newest step stands out from earlier ones.
                                Text(
                                    mathText(annotated(work.pieces), mono),
                                    modifier = Modifier.padding(horizontal = spacing.l, vertical = 6.dp),
                                    color = stepColor(step, accent, scheme, work.step),
                                    style = PriveraTheme.text.formula
                                )
                            }
                        }
                    }
                }

                    is ProgressionBlock.Table -> if (isVisible(step, block.step)) {
                        CardGroup {
                            Box(Modifier.padding(spacing.m), contentAlignment = Alignment.TopStart) {
                                ToolTable(block.headers, block.rows, stepColor(step, accent, scheme, block.step))
                            }
                        }
                    }
                }
            }
            // The answer shows when the walkthrough is off or has reached its last step.
            if (step == null || step == layout.captions.size) {
                AnswerCard {
                    Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                        layout.answer.forEach { line ->
                            val text = markup(line)
                            Text(mathText(annotated(text), mono), color = scheme.onSurface, style = PriveraTheme.text.formula)
                        }
                    }
                }
            }
            // StepControls gets the captions and the current step, and each button dispatches its
            // own intent; the trailing lambda turns a caption string into styled text.
            StepControls(
                layout.captions,
                step,
                onStart = { focus.clearFocus(); store.dispatch(ProgressionContract.Intent.StartSteps) },
                onPrev = { focus.clearFocus(); store.dispatch(ProgressionContract.Intent.Back) },
                onNext = { focus.clearFocus(); store.dispatch(ProgressionContract.Intent.Next) },
                onAll = { focus.clearFocus(); store.dispatch(ProgressionContract.Intent.ShowAll) },
            ) { annotated(markup(it)) }
        }
    }
}

/**
 * Thin wrapper whose options default to the shared keyboard, so only the last field of a sheet
 * passes an override. It flags an error only when the problem names this field.
 */
@Composable
private fun NumberField(
    keyboard: KeyboardOptions,
    next: KeyboardActions,
    problem: ProgressionResult.Problem?,
    value: String,
    label: String,
    field: ProgressionField,
    onChange: (String) -> Unit,
    modifier: Modifier,
    options: KeyboardOptions = keyboard,
) {
    LabeledNumberField(
        value,
        label,
        onChange,
        options,
        modifier,
        next,
        error = problem?.field == field,
    )
}

/**
 * A null step means the walkthrough is off and everything shows. Otherwise a block is visible once
 * the walkthrough has reached its step: with step 1, stepIndex 0 and 1 pass and stepIndex 2 fails.
 */
private fun isVisible(step: Int?, stepIndex: Int): Boolean {
    return step == null || stepIndex <= step
}

/**
 * Only the exact current step gets the accent. With step 1, stepIndex 1 is accented and stepIndex
 * 0 is onSurface. With a null step, every index is onSurface.
 */
private fun stepColor(step: Int?, accent: Color, scheme: ColorScheme, stepIndex: Int): Color {
    return if (step != null && stepIndex == step) accent else scheme.onSurface
}
