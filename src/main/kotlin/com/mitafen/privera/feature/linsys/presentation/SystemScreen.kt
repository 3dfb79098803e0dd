/*
 * Shows a two-equation linear-system solver: the text fields, the method tabs and the step buttons
 * only dispatch intents to SystemStore, and everything shown is read back from its state flow. The
 * route's method reaches the store once through Open. After that, state.result decides between a
 * plain problem message and a solved layout. For a solved layout, state.step decides how many
 * solution lines are visible and whether the answer and the graph section appear. Every button
 * handler clears focus before it dispatches, so the keyboard closes before the content below it
 * changes.
 */
package com.mitafen.privera.feature.linsys.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.linsys.SystemKind
import com.mitafen.privera.core.linsys.SystemMethod
import com.mitafen.privera.core.linsys.SystemResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import com.mitafen.privera.navigation.SystemRoute

/**
 * The list order sets the tab order, and onSelect maps a tab index back to its method through this
 * list.
 */
private val METHODS = listOf(
    SystemMethod.SUBSTITUTION to "Подстановка",
    SystemMethod.ADDITION to "Сложение",
)

/** Экран решения системы линейных уравнений. */
@Composable
fun SystemScreen(route: SystemRoute, store: SystemStore, navController: NavController) {
    // Collected with lifecycle awareness, so the flow is read only while the screen's lifecycle is
    // at least started, and each new state triggers a recomposition.
    val state by store.state.collectAsStateWithLifecycle()
    val scheme = MaterialTheme.colorScheme
    val math = PriveraTheme.colors.math
    val spacing = PriveraTheme.spacing
    val focusManager = LocalFocusManager.current
    // The font family is resolved once here and passed to both the step lines and the answer, so
    // they share one monospace face.
    val mono = monoFamily()

    // Keyed on the route, so Open is sent again only when the route changes, not on every
    // recomposition.
    LaunchedEffect(route) { store.dispatch(SystemContract.Intent.Open(route.method)) }

    // The Scaffold padding is applied and then consumed, so imePadding adds only the keyboard
    // height that the padding does not already cover. Tapping anywhere in the column clears focus,
    // which closes the keyboard. The inner padding comes after verticalScroll, so the gutter
    // scrolls together with the content.
    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Система уравнений",
                subject = "Инструмент",
                accent = math.content,
                navigation = { BackButton { navController.popBackStack() } },
            )
        },
        containerColor = scheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter, vertical = spacing.xl),
            verticalArrangement = Arrangement.spacedBy(spacing.l),
        ) {
            // ImeAction.Next has no handler of its own in EquationField, so the keyboard's Next
            // key uses the default behaviour and moves focus on to the second field.
            EquationField(
                value = state.first,
                label = "Первое уравнение",
                example = "x + y = 10",
                action = ImeAction.Next,
            ) { store.dispatch(SystemContract.Intent.SetFirst(it)) }

            // Done on this field runs the onDone handler, which clears focus and closes the
            // keyboard.
            EquationField(
                value = state.second,
                label = "Второе уравнение",
                example = "2x − y = 5",
                action = ImeAction.Done,
            ) { store.dispatch(SystemContract.Intent.SetSecond(it)) }

            // The selected tab is found by looking the current method up in METHODS, so
            // SUBSTITUTION selects index 0 and ADDITION selects index 1.
            SegmentedTabs(
                labels = METHODS.map { it.second },
                selectedIndex = METHODS.indexOfFirst { it.first == state.method },
                onSelect = {
                    focusManager.clearFocus()
                    store.dispatch(SystemContract.Intent.SetMethod(METHODS[it].first))
                },
            )

            // A Problem result shows only its message, with no step lines, answer or step
            // controls.
            when (val result = state.result) {
                is SystemResult.Problem -> Text(
                    text = result.message,
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                is SystemResult.Done -> {
                    val layout = result.layout
                    // The step comes from the screen state, not from the result, so the store can
                    // move through the steps without rebuilding the layout.
                    val step = state.step
                    // A null step means every line is shown. Otherwise only lines up to and
                    // including the current step are shown; for step 2, lines of steps 0, 1 and 2
                    // stay visible.
                    val visibleLines = layout.lines.filter { step == null || it.step <= step }

                    CardGroup {
                        // A divider is drawn only where a line's step differs from the previous
                        // visible line's step. For lines with steps 0, 0, 1 there is one divider,
                        // placed before the third line.
                        visibleLines.forEachIndexed { index, line ->
                            if (index > 0 && line.step != visibleLines[index - 1].step) {
                                GroupDivider(Modifier.padding(horizontal = spacing.l))
                            }
                            // Lines of the current step are drawn in the accent colour. When step
                            // is null, no line matches, so every line uses onSurface.
                            Text(
                                text = mathText(line.pieces.annotated(), mono),
                                color = if (step != null && line.step == step) math.content
                                    else scheme.onSurface,
                                style = PriveraTheme.text.formula,
                                modifier = Modifier.padding(horizontal = spacing.l, vertical = 6.dp),
                            )
                        }
                    }

                    // The answer and the graph appear when everything is shown, or when the step
                    // equals captions.size, which counts as the final step.
                    if (step == null || step == layout.captions.size) {
                        // The answer text goes in this card. Its own colour matches the card's
                        // fill argument.
                        AnswerCard(
                            tarnished = math.container,
                            fill = math.content,
                        ) {
                            // For a single solution the answer is set in the larger formula style.
                            // For no solution or infinitely many it uses the normal formula size.
                            Text(
                                text = formulaText(mono, layout.answer),
                                color = math.content,
                                style = if (layout.kind == SystemKind.ONE)
                                    PriveraTheme.text.formulaLarge else PriveraTheme.text.formula,
                            )
                        }

                        SectionLabel(
                            text = "Графический способ",
                            accent = math.content,
                        )
                        CardGroup {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(all = spacing.m),
                                verticalArrangement = Arrangement.spacedBy(spacing.s),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // The answer is passed as the solution label only when there is
                                // exactly one solution. For the other kinds the label is null.
                                LinesView(
                                    lines = layout.graphLines,
                                    solution = layout.solution,
                                    label = layout.answer.takeIf { layout.kind == SystemKind.ONE },
                                )
                                // Legend rows repeat the raw equation text in the same order as
                                // the input fields.
                                Legend(state.first, math.content)
                                // The second equation's legend uses onSurface, while the first
                                // uses the accent colour.
                                Legend(state.second, scheme.onSurface)
                                // This when has no else branch, so it compiles only if these three
                                // branches cover every SystemKind.
                                Text(
                                    text = when (layout.kind) {
                                        SystemKind.ONE -> "Прямые пересекаются — решение одно."
                                        SystemKind.NONE -> "Прямые параллельны — решений нет."
                                        SystemKind.INFINITE -> "Прямые совпадают — решений бесконечно много."
                                    },
                                    color = PriveraTheme.colors.muted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }

                    // The step controls are shown for every solved layout, whether the lines are
                    // revealed step by step or all at once. Each handler clears focus before it
                    // dispatches its intent.
                    StepControls(
                        captions = layout.captions,
                        step = step,
                        onStart = {
                            focusManager.clearFocus()
                            store.dispatch(SystemContract.Intent.StartSteps)
                        },
                        onBack = {
                            focusManager.clearFocus()
                            store.dispatch(SystemContract.Intent.Back)
                        },
                        onNext = {
                            focusManager.clearFocus()
                            store.dispatch(SystemContract.Intent.Next)
                        },
                        onShowAll = {
                            focusManager.clearFocus()
                            store.dispatch(SystemContract.Intent.ShowAll)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Single-line monospace input for one equation. The IME action decides whether the keyboard offers
 * Next or Done.
 */
@Composable
private fun EquationField(
    value: String,
    label: String,
    example: String,
    action: ImeAction,
    onChange: (String) -> Unit,
) {
    // Only onDone is handled below. A Next action therefore keeps the default behaviour of moving
    // focus forward.
    val focusManager = LocalFocusManager.current
    val mono = PriveraTheme.text.mono
    val shape = MaterialTheme.shapes.medium
    // The field is single-line and autocorrect is off, so suggestions cannot rewrite the typed
    // equation. The ASCII keyboard type asks the keyboard for plain characters.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = { Text("например, $example") },
        singleLine = true,
        textStyle = mono,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Ascii,
            imeAction = action,
            autoCorrectEnabled = false,
        ),
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
    )
}

/**
 * One legend row: a dash in the line's colour, followed by the equation text.
 */
@Composable
private fun Legend(equation: String, color: Color) {
    // The dash and the equation text share one colour and are centred vertically in the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
    ) {
        Text("—", color = color, style = PriveraTheme.text.mono)
        // The text is trimmed, so padding spaces typed in the field do not show: "  x + y = 10 "
        // is shown as "x + y = 10".
        Text(
            text = equation.trim(),
            color = color,
            style = PriveraTheme.text.mono,
        )
    }
}

/** Оформляет строку как формулу моноширинным шрифтом. */
private fun formulaText(mono: FontFamily, value: String): AnnotatedString =
    mathText(annotatedString = AnnotatedString(value), mono = mono)
