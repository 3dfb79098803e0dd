/*
 * Builds the credit and deposit calculator screen from the `CreditStore` state and sends every tab
 * change, field edit and step button press back as a `CreditContract.Intent`. The mode, period and
 * known-value tabs decide which input fields appear and how their labels and keyboards are set.
 * Below the inputs, the result is either a message or a layout of formula and table blocks. When a
 * step is selected, only blocks up to that step are drawn and that step is highlighted. The answer
 * card appears only when all steps are shown or the last step is reached, and `CreditTable` draws
 * table blocks column by column.
 */
package com.mitafen.privera.feature.credit.presentation

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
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
import com.mitafen.privera.core.credit.CreditBlock
import com.mitafen.privera.core.credit.CreditField
import com.mitafen.privera.core.credit.CreditInput
import com.mitafen.privera.core.credit.CreditMode
import com.mitafen.privera.core.credit.CreditPeriod
import com.mitafen.privera.core.credit.CreditResult
import com.mitafen.privera.core.credit.EqualKnown
import com.mitafen.privera.core.steps.Piece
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
import com.mitafen.privera.navigation.CreditRoute

/** One cell (and one header) row height. */
private val ROW_HEIGHT = 32.dp

/** Hint shown under the inputs for the chosen mode. */
private fun hint(mode: CreditMode, input: CreditInput): String = when (mode) {
    // In equal-payment mode the hint depends on which value is known: one text when the term is
    // given and another for every other known value.
    CreditMode.EQUAL -> if (input.known == EqualKnown.TERM)
        "Все платежи равны. Сумма — в рублях, тысячах или миллионах, как в условии: " +
            "ответ будет в тех же единицах."
    else "Срок неизвестен: долг считается по периодам, пока начисленный долг не " +
        "станет меньше платежа."
    // Uniform mode has a single hint, whatever the input.
    CreditMode.UNIFORM -> "Долг уменьшается на одну и ту же величину — " +
        "дифференцированный платёж."
    // Table mode asks for a list separated by semicolons, which is why its field uses the text
    // keyboard.
    CreditMode.TABLE -> "Долг после каждого платежа в процентах от кредита, через «;». Последний — 0."
    // The deposit hint allows a semicolon list of yearly rates and signed top-ups, so both the
    // rate field and the list field take text in this mode.
    CreditMode.DEPOSIT ->
        "Ставку можно задать по годам: 8; 10; 5. Пополнения — в начале 2-го, 3-го … года " +
            "через «;», пропуск — 0, снятие — с минусом."
}

/**
 * Stateless apart from focus and theme lookups: every value shown comes from `store.state`, and
 * every change goes through `store.dispatch`.
 */
@Composable
fun CreditScreen(
    route: CreditRoute,
    store: CreditStore,
    navController: NavController,
) {
    // Collection follows the lifecycle, so the screen stops receiving state updates while it is
    // below the started state.
    val state by store.state.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    val spacing = PriveraTheme.spacing
    val colorScheme = MaterialTheme.colorScheme
    val accent = PriveraTheme.colors.math.content
    val mono = monoFamily()
    val input = state.input
    val mode = state.mode

    // Keyed on `route`, so `Open` is sent once for each route value and is not sent again on
    // recomposition; a different route re-opens the store in that route's mode.
    LaunchedEffect(route) { store.dispatch(CreditContract.Intent.Open(route.mode)) }

    MathToolScaffold("Кредиты и вклады", navController) {
        // The selected index is the enum ordinal, and a tapped index maps back through `entries`,
        // so the tab order must match the enum order. Focus is cleared first so the keyboard does
        // not stay attached to a field that may disappear in the new mode.
        SegmentedTabs(
            options = CreditMode.entries.map { it.title },
            selected = mode.ordinal,
            onSelected = { focusManager.clearFocus(); store.dispatch(CreditContract.Intent.SetMode(CreditMode.entries[it])) },
        )

        // Only a complete problem marks a field as an error. For example, a `Problem` with
        // `incomplete = true` gives `problem = null`, so no field turns red while the input is
        // still being typed.
        val problem = (state.result as? CreditResult.Problem)?.takeIf { !it.incomplete }
        val decimal = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next)
        // Same Next action as `decimal`, with only the keyboard type changed, for fields that take
        // semicolons, minus signs or lists.
        val text = decimal.copy(keyboardType = KeyboardType.Text)
        // Next moves focus to the field below, and Done closes the keyboard. The last field in
        // each mode sets Done, so the flow ends there.
        val fieldFlow = KeyboardActions(
            onDone = { focusManager.clearFocus() },
            onNext = { focusManager.moveFocus(FocusDirection.Down) },
        )
        // A deposit always counts in years. Other modes follow the chosen period, and this flag
        // switches the rate and term labels between years and months.
        val years = mode == CreditMode.DEPOSIT || input.period == CreditPeriod.YEAR
        CardGroup {
            Column(Modifier.padding(spacing.l), verticalArrangement = Arrangement.spacedBy(spacing.m)) {
                // The period tabs are hidden for deposits because `years` is already forced true
                // there.
                if (mode != CreditMode.DEPOSIT) {
                    SegmentedTabs(
                        options = CreditPeriod.entries.map { it.title },
                        selected = input.period.ordinal,
                        onSelected = { focusManager.clearFocus(); store.dispatch(CreditContract.Intent.SetPeriod(CreditPeriod.entries[it])) },
                    )
                }
                // The known-value tabs appear only in equal-payment mode, which is the only mode
                // that reads `input.known`.
                if (mode == CreditMode.EQUAL) {
                    SegmentedTabs(
                        options = EqualKnown.entries.map { it.title },
                        selected = input.known.ordinal,
                        onSelected = { focusManager.clearFocus(); store.dispatch(CreditContract.Intent.SetKnown(EqualKnown.entries[it])) },
                    )
                }
                // Amount and rate side by side.
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                    // With weights 1.6 and 1, the amount field gets 1.6/2.6 (about 62 %) of the
                    // row width left after the spacing, and the rate field gets the rest.
                    LabeledNumberField(
                        value = input.amount,
                        label = if (mode == CreditMode.DEPOSIT) "Вклад" else "Сумма кредита",
                        onValueChange = { store.dispatch(CreditContract.Intent.SetAmount(it)) },
                        keyboardOptions = decimal,
                        keyboardActions = fieldFlow,
                        modifier = Modifier.weight(1.6f),
                        isError = problem?.field == CreditField.AMOUNT,
                    )
                    LabeledNumberField(
                        value = input.rate,
                        label = if (years) "Ставка, % в год" else "Ставка, % в мес.",
                        onValueChange = { store.dispatch(CreditContract.Intent.SetRate(it)) },
                        keyboardOptions = if (mode == CreditMode.DEPOSIT) text else decimal,
                        keyboardActions = fieldFlow,
                        modifier = Modifier.weight(1f),
                        isError = problem?.field == CreditField.RATE,
                    )
                }
                when {
                    // One third field is chosen by case order. Equal mode with a known payment
                    // shows the payment; table mode shows the debt list; every other case shows
                    // the term. The payment and table fields end input with Done.
                    mode == CreditMode.EQUAL && input.known == EqualKnown.PAYMENT ->
                        LabeledNumberField(input.payment, "Платёж",
                            { store.dispatch(CreditContract.Intent.SetPayment(it)) },
                            decimal.copy(imeAction = ImeAction.Done), keyboardActions = fieldFlow,
                            isError = problem?.field == CreditField.PAYMENT)
                    // Writes to `input.list`, the same field that the deposit top-up input uses
                    // below.
                    mode == CreditMode.TABLE -> LabeledNumberField(input.list,
                        "Долг после платежей, % от кредита",
                        { store.dispatch(CreditContract.Intent.SetList(it)) },
                        text.copy(imeAction = ImeAction.Done), keyboardActions = fieldFlow,
                        isError = problem?.field == CreditField.LIST)
                    else -> LabeledNumberField(input.term,
                        if (years) "Срок, лет" else "Срок, месяцев",
                        { store.dispatch(CreditContract.Intent.SetTerm(it)) },
                        decimal.copy(keyboardType = KeyboardType.Number,
                            imeAction = if (mode == CreditMode.DEPOSIT) ImeAction.Next else ImeAction.Done),
                        keyboardActions = fieldFlow,
                        isError = problem?.field == CreditField.TERM)
                }
                // Comes after the term field, which is why the term field uses Next in deposit
                // mode. It dispatches the same `SetList` as table mode, so both modes share one
                // stored list.
                if (mode == CreditMode.DEPOSIT) {
                    LabeledNumberField(input.list,
                        "Пополнения в начале 2-го, 3-го … года",
                        { store.dispatch(CreditContract.Intent.SetList(it)) },
                        text.copy(imeAction = ImeAction.Done), keyboardActions = fieldFlow,
                        isError = problem?.field == CreditField.LIST)
                }
                // The hint is computed again on each recomposition from the current mode and known
                // value.
                ToolHint(hint(mode, input))
            }
        }

        when (val result = state.result) {
            is CreditResult.Problem -> {
                // An incomplete problem is shown in the muted variant color as guidance, and a
                // complete one uses the attention color.
                val color = if (result.incomplete) colorScheme.onSurfaceVariant else PriveraTheme.colors.attention
                ToolMessage(result.message, color)
            }

            is CreditResult.Done -> {
                val layout = result.layout
                // A null step means all steps are shown at once.
                val current = state.step
                layout.blocks.forEach { block ->
                    when (block) {
                        is CreditBlock.Formula -> {
                            // A line appears once its step is at most the current step. For
                            // example, with line steps 1, 1, 2, 3 and current = 2, the first three
                            // lines are visible and the step-2 line is highlighted.
                            val visible = block.lines.filter { current == null || it.step <= current }
                            if (visible.isNotEmpty()) CardGroup {
                                // A divider goes between neighbouring visible lines whose steps
                                // differ, so the lines of one step stay grouped together.
                                visible.forEachIndexed { i, line ->
                                    if (i > 0 && line.step != visible[i - 1].step) {
                                        GroupDivider(Modifier.padding(horizontal = spacing.l))
                                    }
                                    // Only the lines of the current step use the accent color. In
                                    // show-all mode every line uses `onSurface`.
                                    Text(
                                        text = mathText(annotated(line.pieces), mono),
                                        style = PriveraTheme.text.formula,
                                        color = if (current != null && line.step == current) accent else colorScheme.onSurface,
                                        modifier = Modifier.padding(horizontal = spacing.l, vertical = 6.dp),
                                    )
                                }
                            }
                        }

                        is CreditBlock.Table -> if (current == null || block.step <= current) {
                            // A table appears once its step is reached and is tinted with the
                            // accent only while its own step is current.
                            CardGroup {
                                Column(Modifier.padding(spacing.m)) {
                                    CreditTable(block,
                                        if (current != null && block.step == current) accent else colorScheme.onSurface)
                                    // The rounding note appears only when the block sets
                                    // `rounded`.
                                    if (block.rounded) {
                                        ToolHint("Числа таблицы округлены до сотых.", modifier = Modifier.padding(top = spacing.s))
                                    }
                                }
                            }
                        }
                    }
                }
                // With four captions, the answer appears at step 4 or in show-all mode, and is
                // hidden at steps before that.
                if (current == null || current == layout.captions.size) {
                    AnswerCard {
                        Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                            // Each answer string is wrapped as one plain piece so it uses the same
                            // math formatting as the formula lines.
                            layout.answer.forEach { line ->
                                Text(
                                    text = mathText(annotated(listOf(Piece.Plain(line))), mono),
                                    style = PriveraTheme.text.formula,
                                    color = colorScheme.onSurface,
                                )
                            }
                        }
                    }
                }
                // Each control clears focus before dispatching, so stepping through the solution
                // also closes the keyboard.
                StepControls(
                    captions = layout.captions,
                    step = current,
                    onStart = { focusManager.clearFocus(); store.dispatch(CreditContract.Intent.StartSteps) },
                    onPrev = { focusManager.clearFocus(); store.dispatch(CreditContract.Intent.Back) },
                    onNext = { focusManager.clearFocus(); store.dispatch(CreditContract.Intent.Next) },
                    onAll = { focusManager.clearFocus(); store.dispatch(CreditContract.Intent.ShowAll) },
                )
            }
        }
    }
}

/** Table block laid out column by column, scrollable horizontally. */
@Composable
private fun CreditTable(table: CreditBlock.Table, ink: Color) {
    // The table is built as columns, not rows, so each column can size itself to its widest cell.
    // Rows stay aligned across columns because every cell has the fixed `ROW_HEIGHT`, and the
    // whole row of columns scrolls horizontally.
    val spacing = PriveraTheme.spacing
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // `c` indexes into every row, so each row needs a cell for every header index.
        table.headers.forEachIndexed { c, header ->
            val firstColumn = c == 0
            // The first column holds row labels aligned to the start, and the other columns hold
            // numbers aligned to the end.
            val alignment = if (firstColumn) Alignment.CenterStart else Alignment.CenterEnd
            // Used for both the header and the body cells. `fillMaxWidth` inside a column of width
            // `IntrinsicSize.Max` stretches every cell to the widest one. The start padding
            // separates the columns from each other but is not applied before the first column.
            val cellModifier = Modifier
                .fillMaxWidth()
                .height(ROW_HEIGHT)
                .padding(start = if (firstColumn) 0.dp else spacing.xl)
            Column(Modifier.width(IntrinsicSize.Max)) {
                Box(cellModifier, contentAlignment = alignment) {
                    Text(header, style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
                // The hairline spans the full column width, and adjacent columns touch, so the
                // divider under the headers reads as one continuous line.
                HorizontalDivider(Modifier.fillMaxWidth(), color = PriveraTheme.colors.hairline)
                table.rows.forEach { row ->
                    Box(cellModifier, contentAlignment = alignment) {
                        // Label cells use the muted label style. Value cells use the mono style in
                        // `ink`, which the caller sets to the accent when the table's step is
                        // current.
                        Text(
                            row[c],
                            style = if (firstColumn) MaterialTheme.typography.labelMedium else PriveraTheme.text.mono,
                            color = if (firstColumn) MaterialTheme.colorScheme.onSurfaceVariant else ink,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
