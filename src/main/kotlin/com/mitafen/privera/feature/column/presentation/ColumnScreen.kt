/*
 * Shows the long-arithmetic ("column") screen, which reads its state from a ColumnStore and sends
 * every user action back to it as a ColumnContract intent. The route's operation opens the screen.
 * The CHOICES entry for the current operation supplies the labels for the two operand fields. A
 * Done result shows a grid, an optional note, the answer and the step controls, while a Problem
 * result shows only a message. OpTabs draws one selectable tab per CHOICES entry and reports the
 * picked operation back through a callback.
 */
package com.mitafen.privera.feature.column.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.core.column.ColumnOp
import com.mitafen.privera.core.column.ColumnResult
import com.mitafen.privera.core.column.DivideMode
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.feature.mathtool.LabeledNumberField
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.navigation.ColumnRoute

/** Четыре вкладки полосы операций, в порядке показа слева направо. */
private val CHOICES: List<OpChoice> = listOf(
    OpChoice(ColumnOp.ADD, "+", "Сложение", "Слагаемое", "Слагаемое"),
    OpChoice(ColumnOp.SUBTRACT, "−", "Вычитание", "Уменьшаемое", "Вычитаемое"),
    OpChoice(ColumnOp.MULTIPLY, "×", "Умножение", "Множитель", "Множитель"),
    OpChoice(ColumnOp.DIVIDE, ":", "Деление", "Делимое", "Делитель"),
)

/** Два способа деления: с остатком или дробью. Метки подписывают переключатель. */
private val DIVIDE_MODES: List<Pair<DivideMode, String>> = listOf(
    DivideMode.REMAINDER to "С остатком",
    DivideMode.FRACTION to "Дробью",
)

/**
 * Страница «Столбик». Вверху — полоса вкладок операций, под ней два поля ввода,
 * ниже — сообщение об ошибке или само решение.
 */
@Composable
fun ColumnScreen(route: ColumnRoute, store: ColumnStore, navController: NavController) {
    // The screen keeps no copy of the operands or result. Every field, tab and button reads from
    // this state and writes only through store.dispatch, so any new control must follow the same
    // path.
    val state by store.state.collectAsStateWithLifecycle()
    val colorScheme = MaterialTheme.colorScheme
    val spacing = PriveraTheme.spacing
    val focusManager = LocalFocusManager.current

    // This is keyed on route, so Open is sent on first composition and again only when the route
    // changes, not on every recomposition.
    LaunchedEffect(route) {
        // Открываем экран с операцией из маршрута; неизвестное имя даёт null.
        val op = ColumnOp.entries.find { it.name == route.op }
        store.dispatch(ColumnContract.Intent.Open(op))
    }

    MathToolScaffold(title = "Столбик", navController = navController) {
        // first throws if state.op has no entry in CHOICES. For example, DIVIDE yields the labels
        // "Делимое" and "Делитель" for the two fields.
        val current = CHOICES.first { it.op == state.op }

        OpTabs(
            selected = state.op,
            onSelect = { store.dispatch(ColumnContract.Intent.SetOp(it)) },
        )

        // Оба операнда в одном ряду.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // ImeAction.Next moves focus from the first operand to the second one.
            LabeledNumberField(
                value = state.a,
                label = current.first,
                onValueChange = { store.dispatch(ColumnContract.Intent.SetA(it)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Next,
                ),
                modifier = Modifier.weight(1f),
            )
            // ImeAction.Done on the last field clears focus, which closes the keyboard.
            LabeledNumberField(
                value = state.b,
                label = current.second,
                onValueChange = { store.dispatch(ColumnContract.Intent.SetB(it)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                modifier = Modifier.weight(1f),
            )
        }

        // The store decides when the remainder or fraction switch applies, so the screen only
        // reads offersDivideMode.
        if (state.offersDivideMode) {
            // The labels and the selected index both come from DIVIDE_MODES, so a tapped index
            // maps back to its mode. indexOfFirst gives -1 if the current mode is not in the list.
            SegmentedTabs(
                labels = DIVIDE_MODES.map { (_, label) -> label },
                selected = DIVIDE_MODES.indexOfFirst { (mode, _) -> mode == state.divideMode },
                onSelect = { store.dispatch(ColumnContract.Intent.SetDivideMode(DIVIDE_MODES[it].first)) },
            )
        }

        // A Problem shows only its message, with no grid, answer or step controls.
        when (val result = state.result) {
            is ColumnResult.Problem -> ToolMessage(result.message)
            is ColumnResult.Done -> {
                val layout = result.layout
                val step = state.step
                CardGroup {
                    // The current step goes to the grid together with the layout.
                    ColumnGrid(
                        layout = layout,
                        step = step,
                        modifier = Modifier
                            .padding(spacing.m)
                            .semantics { contentDescription = "Запись столбиком" },
                    )
                }
                // The note is optional and is drawn only when the layout has one.
                layout.note?.let { note ->
                    Text(
                        text = note,
                        modifier = Modifier.fillMaxWidth(),
                        color = colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // With three captions, steps 0, 1 and 2 hide the answer, and step 3 or null shows
                // it.
                if (step == null || step == layout.captions.size) {
                    // Ответ виден, пока шаги не запущены или когда они пройдены до конца.
                    AnswerCard {
                        Text(text = layout.answer, style = PriveraTheme.text.monoLarge.copy(fontWeight = FontWeight.SemiBold))
                    }
                }
                // Each callback clears focus before dispatching, so the keyboard closes whenever
                // the user steps through the solution.
                StepControls(
                    steps = layout.captions,
                    step = step,
                    onStart = { focusManager.clearFocus(); store.dispatch(ColumnContract.Intent.StartSteps) },
                    onBack = { focusManager.clearFocus(); store.dispatch(ColumnContract.Intent.Back) },
                    onNext = { focusManager.clearFocus(); store.dispatch(ColumnContract.Intent.Next) },
                    onShowAll = { focusManager.clearFocus(); store.dispatch(ColumnContract.Intent.ShowAll) },
                )
            }
        }
    }
}

/** Полоса вкладок операций; выбранная вкладка выделена фоном карточки. */
@Composable
private fun OpTabs(selected: ColumnOp, onSelect: (ColumnOp) -> Unit) {
    val spacing = PriveraTheme.spacing
    // selectableGroup marks the row as one group for accessibility, so each child acts as a
    // single-choice tab.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PriveraTheme.colors.well, RoundedCornerShape(14.dp))
            .padding(spacing.xs)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(spacing.xs),
    ) {
        // Each tab gets weight(1f), so all four tabs share the row width equally in CHOICES order.
        CHOICES.forEach { choice ->
            val picked = choice.op == selected
            // The visible text is only the sign, so contentDescription supplies the operation name
            // (for example "Сложение") to screen readers. Role.Tab announces the item as a tab.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(spacing.touch)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (picked) PriveraTheme.colors.card else Color.Transparent)
                    .selectable(selected = picked, role = Role.Tab, onClick = { onSelect(choice.op) })
                    .semantics { contentDescription = choice.name },
                contentAlignment = Alignment.Center,
            ) {
                // The picked tab's sign uses the primary colour, and the other signs use
                // onSurfaceVariant.
                Text(
                    text = choice.sign,
                    color = if (picked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = PriveraTheme.text.monoLarge.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}
