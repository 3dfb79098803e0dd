/*
 * Renders the interval-method inequality screen and passes user input to IntervalsStore. The
 * field's text and cursor live in a local remembered TextFieldValue, and each accepted change is
 * also sent to the store as SetInequality. The store's state flow drives the lower area, which
 * shows either a problem message or the solution blocks, the answer and the step controls. Typing
 * and symbol buttons both go through edit, so the length limit applies to both. Step buttons clear
 * focus before dispatching, so the keyboard closes while moving through steps.
 */
package com.mitafen.privera.feature.intervals.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.components.rememberLogicFont
import com.mitafen.privera.components.withSymbols
import com.mitafen.privera.core.calculus.AnalysisResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.feature.analysis.presentation.AnalysisBlocks
import com.mitafen.privera.feature.analysis.presentation.insert
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import com.mitafen.privera.feature.mathtool.toolFieldColors

/**
 * Symbols offered as one-tap inserts. Each becomes a button of equal weight, so all eight share
 * the row width evenly.
 */
private val INSERTS = listOf("x", "^", "(", ")", "<", ">", "≤", "≥")

/**
 * Экран решения неравенств методом интервалов: поле ввода с кнопками вставки символов,
 * подсказка, шаги решения и ответ.
 */
@Composable
internal fun IntervalsScreen(store: IntervalsStore, navController: NavController) {
    // The state is collected with the lifecycle, so the screen recomposes on each new store state
    // only while it is at least started.
    val state by store.state.collectAsStateWithLifecycle()
    val colors = MaterialTheme.colorScheme
    val spacing = PriveraTheme.spacing
    val mono = monoFamily()
    val focus = LocalFocusManager.current
    val symbolFont = rememberLogicFont()

    // Курсор в конце начального значения из состояния.
    val field = remember {
        // remember has no keys, so the field is seeded from the store once, on first composition.
        // Later changes to state.inequality do not overwrite what the field shows.
        mutableStateOf(TextFieldValue(state.inequality, TextRange(state.inequality.length)))
    }

    MathToolScaffold(title = "Метод интервалов", navController = navController) {
        CardGroup {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(spacing.m)) {
                // Edits go through edit, so an over-long value is ignored and the field keeps its
                // previous text and cursor.
                OutlinedTextField(
                    value = field.value,
                    onValueChange = { edit(store, field, it) },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Неравенство" },
                    textStyle = PriveraTheme.text.mono,
                    placeholder = { Text("x^2 > x + 6") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                    colors = toolFieldColors(),
                )
                // Кнопки быстрой вставки символов в позицию курсора.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (ch in INSERTS) {
                        // The click builds a new value from the current one with insert and passes
                        // it through edit. An insert that would push the text past the limit is
                        // therefore dropped, just as typed input is.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(spacing.touch)
                                .clip(MaterialTheme.shapes.small)
                                .background(PriveraTheme.colors.well)
                                // Не тянут фокус с поля — тап по символу не скрывает клавиатуру.
                                .focusProperties { canFocus = false }
                                .clickable(role = Role.Button) { edit(store, field, field.value.insert(ch)) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(ch, color = colors.onSurface, maxLines = 1, style = PriveraTheme.text.mono)
                        }
                    }
                }
                ToolHint(
                    "Например, (x − 1)(x − 4)/(x + 3) ≤ 0 или x^2 > x + 6. Многочлены и дроби, " +
                        "степень — до 6. После замены вроде t = 5^x пишите неравенство через x.",
                )
            }
        }

        // Problem shows only a message. It uses the muted variant colour when incomplete is set
        // and the error colour otherwise. Done shows the solution layout.
        when (val result = state.result) {
            is AnalysisResult.Problem -> ToolMessage(
                result.message,
                color = if (result.incomplete) colors.onSurfaceVariant else colors.error,
            )
            is AnalysisResult.Done -> {
                val layout = result.layout
                // step is null before steps are started. Otherwise it is compared with the caption
                // count. With four captions, the answer card is hidden for steps 0 to 3 and shown
                // at step 4 or when step is null.
                val step = state.step
                AnalysisBlocks(layout, step, symbolFont)
                // Ответ виден, когда шаги не запущены или показаны все.
                if (step == null || step == layout.captions.size) {
                    AnswerCard {
                        Text(
                            withSymbols(mathText(layout.answer.annotated(), mono), symbolFont, "′″∪→"),
                            style = PriveraTheme.text.formulaLarge,
                        )
                    }
                }
                // Every step callback clears field focus first and then dispatches its matching
                // intent. label renders each caption with the same symbol font, applied to the
                // same character set as the answer text.
                StepControls(
                    captions = layout.captions,
                    shown = step,
                    onStart = { dispatchAndClearFocus(focus, store, IntervalsContract.Intent.StartSteps) },
                    onBack = { dispatchAndClearFocus(focus, store, IntervalsContract.Intent.Back) },
                    onNext = { dispatchAndClearFocus(focus, store, IntervalsContract.Intent.Next) },
                    onShowAll = { dispatchAndClearFocus(focus, store, IntervalsContract.Intent.ShowAll) },
                    label = { text -> withSymbols(AnnotatedString(text), symbolFont, "′″∪→") },
                )
            }
        }
    }
}

/** Снимает фокус с поля и передаёт намерение в store. */
private fun dispatchAndClearFocus(
    focus: FocusManager,
    store: IntervalsStore,
    intent: IntervalsContract.Intent,
) {
    // Focus is cleared before the intent is sent, so the keyboard closes even when the dispatch
    // changes what is shown.
    focus.clearFocus()
    store.dispatch(intent)
}

/** Принимает новое значение поля, если текст не длиннее 80 символов, и передаёт его в store. */
internal fun edit(store: IntervalsStore, field: MutableState<TextFieldValue>, value: TextFieldValue) {
    // Over-long input is rejected whole, not truncated. Both the local field and the store keep
    // their previous text, so a paste that would exceed MAX_INEQUALITY changes nothing.
    if (value.text.length > IntervalsStore.MAX_INEQUALITY) return
    // The local field is updated before dispatch. The store receives only the text, while cursor
    // and selection stay in this remembered state.
    field.value = value
    store.dispatch(IntervalsContract.Intent.SetInequality(value.text))
}
