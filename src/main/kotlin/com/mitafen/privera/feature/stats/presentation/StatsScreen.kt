/*
 * Renders the statistics tool screen (mean, median, mode), whose state lives in a StatsStore and
 * is read back here on every emission. Each user action (tab switch, field edit, spread toggle,
 * step buttons) becomes an Intent dispatched to the store, and the screen redraws from the new
 * state. The input card shows different fields per StatsMode, and a Problem result colours the
 * offending field and shows a message. A Done result lays out formula and table blocks filtered by
 * the current step, then the answer card and the step controls.
 */
package com.mitafen.privera.feature.stats.presentation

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
import androidx.compose.ui.focus.FocusManager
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
import com.mitafen.privera.core.stats.StatsBlock
import com.mitafen.privera.core.stats.StatsField
import com.mitafen.privera.core.stats.StatsMode
import com.mitafen.privera.core.stats.StatsResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.feature.mathtool.LabeledNumberField
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import com.mitafen.privera.feature.mathtool.ToolSwitch
import com.mitafen.privera.feature.mathtool.ToolTable
import com.mitafen.privera.feature.stats.presentation.StatsContract.Intent
import com.mitafen.privera.navigation.StatsRoute

/** Подсказка под полями ввода — по выбранному режиму. */
private fun hint(mode: StatsMode): String = when (mode) {
    // In this mode everything goes into the single numbers field, and the comma is a decimal
    // separator, not a list separator.
    StatsMode.SERIES -> "Числа через пробел или «;». Запятая — десятичная: 4,2 4,8 3,9."
    StatsMode.FREQUENCY ->
        "Таблица частот: оценки 2 3 4 5 и сколько учеников получили каждую. " +
            "Среднее по группам: 15 машин по 240 км — значение 240, сколько раз 15. " +
            "Вес бывает и дробным — часы, килограммы."
    // Matches the MISSING fields: known numbers, the mean, and a total that also counts the
    // missing values.
    StatsMode.MISSING ->
        "Всего чисел — вместе с пропущенными. Пусто — пропущено одно."
}

/**
 * Takes the route only as the seed for the store, and the store as the single source of everything
 * drawn below.
 */
@Composable
fun StatsScreen(
    route: StatsRoute,
    store: StatsStore,
    navController: NavController,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state from the store
    // recomposes the whole screen.
    val state by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val spacing = PriveraTheme.spacing
    val scheme = MaterialTheme.colorScheme
    val accent = PriveraTheme.colors.math.content
    val mono = monoFamily()
    val input = state.input
    val mode = state.mode

    // Keyed on route, so Open runs once when the screen enters composition and again only if a
    // different route arrives, not on ordinary recomposition; the mode and spread flag from
    // navigation therefore seed the store once.
    LaunchedEffect(route) { store.dispatch(Intent.Open(route.mode, route.spread)) }

    MathToolScaffold(title = "Среднее, медиана, мода", navController = navController) {
        // The tab index and StatsMode.entries use the same order, so ordinal maps mode to tab and
        // entries[it] maps the tapped tab back to a mode.
        SegmentedTabs(
            items = StatsMode.entries.map { it.title },
            selected = mode.ordinal,
            onSelect = { clearFocusAndDispatch(focus, store, Intent.SetMode(StatsMode.entries[it])) },
        )

        val result = state.result
        // Only complete problems mark fields as errors; an incomplete one yields null here, so
        // hasError returns false and no field turns red while input is still being typed.
        val problem = (result as? StatsResult.Problem)?.takeIf { !it.incomplete }

        // Клавиатура для списков чисел: ASCII и переход к следующему полю.
        val listKeyboard = KeyboardOptions(
            autoCorrect = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Next,
        )
        // Shared by all fields: Next moves focus to the field below and Done clears focus, which
        // closes the keyboard.
        val next = KeyboardActions(
            onDone = { focus.clearFocus() },
            onNext = { focus.moveFocus(FocusDirection.Down) },
        )
        // Same ASCII keyboard but with a Done key, given to the last field of each mode so the
        // chain of Next presses ends by closing the keyboard.
        val done = listKeyboard.copy(imeAction = ImeAction.Done)

        CardGroup {
            Column(
                modifier = Modifier.padding(spacing.l),
                verticalArrangement = Arrangement.spacedBy(spacing.m),
            ) {
                // Every field dispatches its own setter intent on each change, so the store
                // recomputes the result as the user types.
                when (mode) {
                    StatsMode.SERIES -> LabeledNumberField(
                        value = input.numbers, label = "Числа ряда",
                        onValueChange = { store.dispatch(Intent.SetNumbers(it)) },
                        keyboard = done, imeActions = next,
                        isError = problem.hasError(StatsField.NUMBERS))

                    StatsMode.FREQUENCY -> {
                        LabeledNumberField(
                            value = input.numbers, label = "Значения",
                            onValueChange = { store.dispatch(Intent.SetNumbers(it)) },
                            keyboard = listKeyboard, imeActions = next,
                            isError = problem.hasError(StatsField.NUMBERS))
                        LabeledNumberField(
                            value = input.counts, label = "Сколько раз (или вес)",
                            onValueChange = { store.dispatch(Intent.SetCounts(it)) },
                            keyboard = done, imeActions = next,
                            isError = problem.hasError(StatsField.COUNTS))
                    }

                    StatsMode.MISSING -> {
                        LabeledNumberField(
                            value = input.numbers, label = "Известные числа",
                            onValueChange = { store.dispatch(Intent.SetNumbers(it)) },
                            keyboard = listKeyboard, imeActions = next,
                            isError = problem.hasError(StatsField.NUMBERS))
                        // Both fields take weight(1f), so mean and total split the row width
                        // equally.
                        Row(horizontalArrangement = Arrangement.spacedBy(spacing.s),
                            verticalAlignment = Alignment.Top) {
                            LabeledNumberField(
                                value = input.mean, label = "Среднее",
                                onValueChange = { store.dispatch(Intent.SetMean(it)) },
                                keyboard = listKeyboard, modifier = Modifier.weight(1f),
                                imeActions = next,
                                isError = problem.hasError(StatsField.MEAN))
                            // The total field uses a Number keyboard, while the list fields keep
                            // ASCII so spaces and «;» can be typed.
                            LabeledNumberField(
                                value = input.total, label = "Всего чисел",
                                onValueChange = { store.dispatch(Intent.SetTotal(it)) },
                                keyboard = done.copy(keyboardType = KeyboardType.Number),
                                modifier = Modifier.weight(1f), imeActions = next,
                                isError = problem.hasError(StatsField.TOTAL))
                        }
                    }
                }
                ToolHint(hint(mode))
            }
        }

        // The spread switch exists only in SERIES mode; the new value is the negation of
        // state.spread as read when the switch is tapped.
        if (mode == StatsMode.SERIES) {
            ToolSwitch(
                title = "Дисперсия",
                description = "и стандартное отклонение — 9 класс",
                checked = state.spread,
                onCheckedChange = {
                    clearFocusAndDispatch(focus, store, Intent.SetSpread(!state.spread))
                },
            )
        }

        when (result) {
            is StatsResult.Problem -> {
                // An incomplete problem is shown in a muted colour as guidance, any other problem
                // in the attention colour.
                val color = when {
                    result.incomplete -> scheme.onSurfaceVariant
                    else -> PriveraTheme.colors.attention
                }
                ToolMessage(result.message, color)
            }

            is StatsResult.Done -> {
                // step is null when step-by-step mode is off, otherwise the index of the last
                // revealed step.
                val layout = result.layout
                val step = state.step

                layout.blocks.forEach { block ->
                    when (block) {
                        is StatsBlock.Formula -> {
                            // With step null every line passes; with step = 1 only lines whose
                            // step is 0 or 1 stay, and a block with none left draws no card.
                            val lines = block.lines.filter { it.step.isVisible(step) }
                            if (lines.isNotEmpty()) {
                                CardGroup {
                                    // A divider is drawn only where the step number changes
                                    // between neighbouring lines, so for line steps 0, 0, 1 it
                                    // appears once, before the third line.
                                    lines.forEachIndexed { index, line ->
                                        if (index > 0 && line.step != lines[index - 1].step) {
                                            GroupDivider(Modifier.padding(horizontal = spacing.l))
                                        }
                                        // The line belonging to the current step gets the accent
                                        // colour; all others, and all lines when step is null, use
                                        // onSurface.
                                        Text(
                                            text = annotated(line.pieces).mathText(mono),
                                            color = line.step.stepColor(step, accent, scheme),
                                            style = PriveraTheme.text.formula,
                                            modifier = Modifier.padding(
                                                horizontal = spacing.l, vertical = 6.dp),
                                        )
                                    }
                                }
                            }
                        }
                        is StatsBlock.Table ->
                            if (block.step.isVisible(step)) {
                                // A table is shown or hidden as a whole by its single step number,
                                // and its header colour follows the same current-step highlighting
                                // as formula lines.
                                CardGroup {
                                    Box(Modifier.padding(spacing.m)) {
                                        ToolTable(
                                            headers = block.headers,
                                            rows = block.rows,
                                            headerColor = block.step.stepColor(step, accent, scheme),
                                        )
                                    }
                                }
                            }
                    }
                }

                // Ответ — только вне пошагового режима или когда показаны все шаги.
                if (step == null || step == layout.captions.size) {
                    // With three captions the answer appears at step 3, after steps 0 to 2 have
                    // been revealed, or at once when step-by-step mode is off.
                    AnswerCard {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(spacing.xs),
                        ) {
                            // Each answer line is plain markup text that markup converts to pieces
                            // before it is styled like the formulas.
                            layout.answer.forEach { line ->
                                Text(
                                    text = annotated(markup(line)).mathText(mono),
                                    color = scheme.onSurface,
                                    style = PriveraTheme.text.formula,
                                )
                            }
                        }
                    }
                }

                // Every step button clears focus before dispatching, so an open keyboard closes as
                // the revealed content changes.
                StepControls(
                    captions = layout.captions,
                    step = step,
                    onStart = { clearFocusAndDispatch(focus, store, Intent.StartSteps) },
                    onBack = { clearFocusAndDispatch(focus, store, Intent.Back) },
                    onNext = { clearFocusAndDispatch(focus, store, Intent.Next) },
                    onShowAll = { clearFocusAndDispatch(focus, store, Intent.ShowAll) },
                )
            }
        }
    }
}

/** Шаг виден, если пошаговый режим не запущен или шаг уже подошёл. */
private fun Int.isVisible(step: Int?): Boolean = step == null || this <= step

/** Текущий шаг выделяется акцентным цветом. */
private fun Int.stepColor(
    step: Int?,
    accent: Color,
    scheme: ColorScheme,
): Color = if (step != null && this == step) accent else scheme.onSurface

/** Убирает фокус с полей и отправляет намерение. */
private fun clearFocusAndDispatch(focus: FocusManager, store: StatsStore, intent: Intent) {
    // Focus is cleared first so no text field keeps editing while the store's new state is drawn.
    focus.clearFocus()
    store.dispatch(intent)
}

/**
 * A null receiver gives a null field, which never equals a real StatsField, so no field is marked
 * when there is no complete problem.
 */
private fun StatsResult.Problem?.hasError(field: StatsField): Boolean = this?.field == field
