package com.mitafen.privera.feature.triangle.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.triangle.TriangleLayout
import com.mitafen.privera.core.triangle.TriangleResult
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.feature.mathtool.LabeledCard
import com.mitafen.privera.feature.mathtool.SolutionCard
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.periodic.presentation.InkChip

@Composable
fun TriangleScreen(store: TriangleStore, initialTask: String? = null) {
    val spacing = PriveraSpacing()
    val mono = FontFamily.Monospace
    LaunchedEffect(store) {
        // Waits for one frame before sending Enter, so the first frame is composed before the
        // store handles the task. The effect restarts only when the store instance changes.
        withFrameNanos { }
        store.process(TriangleContract.Intent.Enter(initialTask))
    }
    val focus = LocalFocusManager.current
    val state = store.state.collectAsState()

    val fields = state.value.task.fields

    // Kept across recompositions and shared with the card content as the currently targeted field.
    val target = remember { mutableStateOf<TriangleField?>(null) }

    Column {
        Column {
            TriangleScreenContent(
                focus = focus,
                store = store,
                spacing = spacing,
                fields = fields,
                target = target,
                state = state,
                mono = mono
            )
        }
    }
}

@Composable
private fun ColumnScope.TriangleScreenContent(
    focus: FocusManager,
    store: TriangleStore,
    spacing: PriveraSpacing,
    fields: List<String>,
    target: MutableState<TriangleField?>,
    state: State<TriangleContract.State>,
    mono: FontFamily,
) {
    CardGroup { cardContent(spacing, fields, focus, store, target) }
    when (val result = screenState(state).result) {
        is TriangleResult.Problem -> {
            // ошибку показываем, только если хотя бы одно поле заполнено
            if (screenState(state).fields.any { it.isNotBlank() }) {
                ToolMessage(result.message)
            }
        }
        is TriangleResult.Done -> {
            // номер выбранного варианта не выходит за конец списка
            val layout = result.variants[
                screenState(state).variant.coerceAtMost(result.variants.lastIndex)
            ]
            // A null step means step-by-step mode is off and every line is visible.
            val step = screenState(state).step
            result.twoNote?.let { note ->
                Text(
                    note,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Variant chips appear only with the two-solution note. Otherwise the clamped
                // current variant is used silently.
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                    result.variants.indices.forEach { n ->
                        InkChip(
                            n == screenState(state).variant,
                            remember(focus, store, n) { { selectVariant(n, focus, store) } },
                            { chipContent(n) },
                        )
                    }
                }
            }
            SolutionCard(
                layout.lines,
                remember { { line: FormulaLine -> lineText(line) } },
                step,
            ) { text, _, _ ->
                Text(text, fontFamily = mono)
            }
            // ответ виден без пошагового режима или на последнем шаге
            if ((step == null || step == layout.captions.size) && layout.answer.isNotEmpty()) {
                AnswerCard { answerContent(layout, this) }
            }
            // The drawing card is omitted entirely when the figure has no sides.
            if (layout.figure.sides.isNotEmpty()) {
                LabeledCard("\u0427\u0435\u0440\u0442\u0451\u0436") { figureContent(layout, step, this) }
            }
            StepControls(
                layout.captions,
                step,
                remember(focus, store) { { look(focus, store, TriangleContract.Intent.StartSteps) } },
                remember(focus, store) { { look(focus, store, TriangleContract.Intent.Back) } },
                remember(focus, store) { { look(focus, store, TriangleContract.Intent.Next) } },
                remember(focus, store) { { look(focus, store, TriangleContract.Intent.ShowAll) } },
            )
        }
    }
}

/**
 * Reads the current value on each call, so every branch sees the latest state.
 */
private fun screenState(state: State<TriangleContract.State>) = state.value

/**
 * Every step button first takes focus off the input fields, then passes its intent to the store.
 */
private fun look(focus: FocusManager, store: TriangleStore, intent: TriangleContract.Intent) {
    focus.clearFocus()
    store.process(intent)
}

@Composable
private fun chipContent(n: Int) {
    // Chips are numbered from 1, while variant indices start at 0.
    Text("${n + 1}")
}

/** Одна строка формулы. Пояснительная строка [FormulaLine.note]
 * показывается как есть, без разбора формулы. */
private fun lineText(line: FormulaLine): String = line.note ?: formatNode(line.node).text

@Composable
private fun answerContent(
    layout: TriangleLayout,
    scope: ColumnScope,
) {
    with(scope) {
        // подпись с выводом идёт первой строкой ответа
        val caption = layout.captions.firstOrNull()
            ?.takeIf { it.contains("Следует") } ?: "Ответ"
        if (caption != "Ответ") ToolMessage(caption)
        Text(layout.answer.joinToString("   ·   "), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun figureContent(
    layout: TriangleLayout,
    step: Int?,
    scope: ColumnScope,
) {
    with(scope) {
        TriangleFigure(
            figure = layout.figure,
            caption = "z — отрезок, делящий противолежащую сторону на две части. ",
            // последний шаг рисует окружность: до неё она не появляется на чертеже
            circle = (step == layout.captions.size).let {
                // When step is null, the whole solution is shown, yet the circle stays hidden
                // because null never equals the captions size.
                layout.figure.circle.takeIf { _ -> it }
            },
            modifier = Modifier.padding(PriveraSpacing().m),
        )
    }
}
