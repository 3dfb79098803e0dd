/*
 * Draws a trigonometry tool screen that is driven entirely by a store: it collects the store's
 * state and shows either a values mode or a roots-selection mode. In values mode there is a circle
 * with a draggable angle, step buttons, an angle field with a π chip, a table of function values,
 * reduction formulas and a note. In roots mode there are fields for root series and interval
 * bounds, followed by the result. Every user action becomes a TrigContract.Intent sent through
 * store.dispatch, and the new state returns through the collected flow to trigger recomposition.
 * Apart from focus and scroll position, the screen keeps no state of its own. Before most
 * dispatches it clears focus so that the on-screen keyboard hides.
 */
package com.mitafen.privera.feature.trig.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.trig.RootsResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import com.mitafen.privera.feature.periodic.presentation.InkChip

/** Тригонометрия: значения на единичной окружности (радианы/градусы)
 *  и режим отбора корней на отрезке [from; to].
 *
 *  Composable рендерит [TrigContract.State] и отправляет Intent'ы в
 *  [TrigStore]. */
@Composable
fun TrigScreen(
    store: TrigStore,
    navController: NavController,
) {
    // Collection pauses while the lifecycle is below STARTED. Because the state is read through a
    // delegate, every new state object recomposes the whole screen.
    val state by store.state.collectAsStateWithLifecycle()
    val scheme = MaterialTheme.colorScheme
    val math = PriveraTheme.colors.math
    val spacing = PriveraTheme.spacing
    // The focus manager is captured once here and closed over by the tap detector and every button
    // handler below.
    val focus = LocalFocusManager.current
    val mono = monoFamily()
    // The reading is pulled out once per recomposition. Only the values branch uses it.
    val reading = state.reading

    // Строка формулы → математическая типографика с моноширинным шрифтом.
    fun formula(text: String): AnnotatedString = mathText(AnnotatedString(text), mono)

    // The back button in the top bar pops the navigation back stack and does not dispatch anything
    // to the store.
    Scaffold(
        containerColor = scheme.background,
        topBar = {
            NotebookHeader(
                title = "Единичная окружность",
                subtitle = "Инструмент",
                accent = math.content,
                navigation = {
                    BackButton(onClick = { navController.popBackStack() })
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding)
                .imePadding()
                // Тап вне полей ввода снимает фокус — клавиатура прячется.
                .pointerInput(Unit) {
                    // The key is Unit, so the same detector stays installed for as long as the
                    // screen is shown. A drag past touch slop does not count as a tap, so vertical
                    // scrolling still works alongside this detector.
                    detectTapGestures(onTap = { focus.clearFocus() })
                }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter,
                    vertical = spacing.xl),
            verticalArrangement = Arrangement.spacedBy(spacing.l),
            horizontalAlignment = Alignment.Start,
        ) {
            // Tab index 0 means values and index 1 means roots, and SetRootsMode receives true
            // only for index 1. Focus is cleared first so a keyboard opened by one mode's fields
            // does not stay up after the switch.
            SegmentedTabs(
                labels = listOf("Значения", "Отбор корней"),
                selectedIndex = if (state.roots) 1 else 0,
                onSelect = {
                    focus.clearFocus()
                    store.dispatch(TrigContract.Intent.SetRootsMode(it == 1))
                },
            )
            // The roots branch replaces everything below the mode tabs. The two modes never appear
            // together.
            if (state.roots) {
                // The local formula function is passed as a reference, so RootsMode formats its
                // text with the same monospace family without looking it up again.
                RootsMode(state = state, store = store, formula = ::formula)
            } else {
                // In this tab row index 0 means radians, so SetRadians gets true for index 0. The
                // tab order and the `it == 0` check must change together, or the wrong unit would
                // be selected.
                SegmentedTabs(
                    labels = listOf("Радианы", "Градусы"),
                    selectedIndex = if (state.radians) 0 else 1,
                    onSelect = { store.dispatch(TrigContract.Intent.SetRadians(it == 0)) },
                )

                // Окружность с углом: его можно перетащить на окружности
                // или повернуть кнопками на шаг π/12 (15°).
                CardGroup {
                    // Children are centred and spaced by spacing.s, so the circle, the angle line
                    // and the button row stack in the middle of the card.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(spacing.m),
                        verticalArrangement = Arrangement.spacedBy(spacing.s),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Degrees and the unit flag are passed positionally. Whatever the third
                        // lambda receives is forwarded unchanged as a Drag intent, after focus is
                        // cleared.
                        TrigCircleView(
                            state.degrees,
                            state.radians,
                            {
                                focus.clearFocus()
                                store.dispatch(TrigContract.Intent.Drag(it))
                            },
                        )
                        // The angle text arrives already formatted from the store. This line only
                        // prefixes it and applies math typography; for example, a reading of "π/3"
                        // shows as "α = π/3".
                        Text(
                            text = formula("α = ${reading.angle}"),
                            style = PriveraTheme.text.formulaLarge,
                            color = math.content,
                            textAlign = TextAlign.Center,
                        )
                        // widthIn(max = 380.dp) comes before fillMaxWidth, so on wide screens the
                        // row is capped at 380 dp. SpaceBetween then pushes the two buttons to its
                        // ends.
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween,
                            modifier = Modifier
                                .widthIn(max = 380.dp)
                                .fillMaxWidth(),
                        ) {
                            // This string is only the button label. Turn carries just a direction
                            // of −1 or +1, and the store decides how large the step is.
                            val step = if (state.radians) "π/12" else "15°"
                            OutlinedButton(
                                onClick = {
                                    focus.clearFocus()
                                    store.dispatch(TrigContract.Intent.Turn(-1))
                                },
                            ) { Text("− $step") }
                            OutlinedButton(
                                onClick = {
                                    focus.clearFocus()
                                    store.dispatch(TrigContract.Intent.Turn(1))
                                },
                            ) { Text("+ $step") }
                        }
                    }
                }

                // Поле угла с чипом π: на экранной клавиатуре π не набрать.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The field shows state.input and sends every keystroke to the store, so the
                    // store owns the text and decides when inputError is set. supportingText is
                    // null when there is no error, so the error line only takes space while an
                    // error is being shown.
                    OutlinedTextField(
                        value = state.input,
                        onValueChange = { store.dispatch(TrigContract.Intent.SetInput(it)) },
                        modifier = Modifier.weight(1f),
                        shape = MaterialTheme.shapes.medium,
                        singleLine = true,
                        textStyle = PriveraTheme.text.mono,
                        label = { Text("Угол") },
                        placeholder = { Text("π/3") },
                        supportingText = if (state.inputError) {
                            { Text("Не удалось прочитать угол") }
                        } else null,
                        isError = state.inputError,
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                    )
                    // The chip always appends π to the end of the current input, wherever the
                    // cursor is; for example, "2" becomes "2π". It goes through the same SetInput
                    // path as typing. It is never shown as selected.
                    InkChip(
                        selected = false,
                        onClick = {
                            store.dispatch(TrigContract.Intent.SetInput(state.input + "π"))
                        },
                        modifier = Modifier.padding(start = spacing.s),
                        content = { Text("π") },
                    )
                }

                // Значения функций угла; неопределённые значения — обычным
                // текстом приглушённым цветом.
                CardGroup {
                    // A divider is drawn only before rows with index above zero, so n values
                    // produce n − 1 dividers and none at the edges.
                    reading.values.forEachIndexed { index, value ->
                        if (index > 0) {
                            GroupDivider(Modifier.padding(horizontal = spacing.l))
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = spacing.l, vertical = 9.dp),
                        ) {
                            // The function title gets " α" appended; for example, a title of "sin"
                            // gives "sin α". The weight of 1f pushes the value text to the right
                            // edge.
                            Text(
                                text = formula("${value.function.title} α"),
                                style = PriveraTheme.text.formula,
                                modifier = Modifier.weight(1f),
                            )
                            // Only defined values go through math formatting in onSurface. An
                            // undefined value's text is shown verbatim in bodyMedium with the
                            // muted colour, so it is not treated as a formula.
                            Text(
                                text = if (value.defined) formula(value.text) else AnnotatedString(value.text),
                                style = if (value.defined) PriveraTheme.text.formula
                                    else MaterialTheme.typography.bodyMedium,
                                color = if (value.defined) scheme.onSurface else PriveraTheme.colors.muted,
                            )
                        }
                    }
                }

                // Формулы приведения показываются, только когда они есть.
                if (reading.reductions.isNotEmpty()) {
                    // The label and the card are inside the isNotEmpty check, so an empty list
                    // leaves no heading and no empty card behind.
                    SectionLabel("Формулы приведения", color = math.content)
                    CardGroup {
                        // This uses the same divider rule as the values card: dividers go only
                        // between reduction lines.
                        reading.reductions.forEachIndexed { index, reduction ->
                            if (index > 0) {
                                GroupDivider(Modifier.padding(horizontal = spacing.l))
                            }
                            Text(
                                text = formula(reduction.line),
                                style = PriveraTheme.text.formula,
                                modifier = Modifier.padding(horizontal = spacing.l, vertical = 9.dp),
                            )
                        }
                    }
                }

                // The note is plain text without math formatting and is shown below everything
                // else in values mode.
                Text(
                    text = reading.note,
                    style = MaterialTheme.typography.bodyMedium,
                    color = scheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Отбор корней: серии корней и отрезок [from; to] вводятся полями с
 *  чипом π; ответ — двойные неравенства по каждой серии и итоговые корни
 *  на отрезке. */
@Composable
private fun RootsMode(
    state: TrigContract.State,
    store: TrigStore,
    formula: (String) -> AnnotatedString,
) {
    // RootsMode has no container of its own. Its children go straight into the caller's Column and
    // inherit that Column's spacedBy(spacing.l) spacing and start alignment.
    val spacing = PriveraTheme.spacing
    val math = PriveraTheme.colors.math

    // Series are typed as one line; the hint at the bottom tells the user to separate several
    // series with semicolons.
    PiField(
        value = state.series,
        onChange = { store.dispatch(TrigContract.Intent.SetSeries(it)) },
        label = "Серии корней",
        placeholder = "π/6 + 2πk; 5π/6 + 2πk",
        modifier = Modifier.fillMaxWidth(),
    )

    // The brackets and the semicolon are plain Text. The two bound fields each have weight 1f, so
    // they split the width left after the punctuation equally.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.s),
    ) {
        Text("[", style = PriveraTheme.text.formulaLarge, color = PriveraTheme.colors.muted)
        PiField(
            value = state.from,
            onChange = { store.dispatch(TrigContract.Intent.SetFrom(it)) },
            label = "Начало",
            placeholder = "−5π/2",
            modifier = Modifier.weight(1f),
        )
        Text(";", style = PriveraTheme.text.formulaLarge, color = PriveraTheme.colors.muted)
        PiField(
            value = state.to,
            onChange = { store.dispatch(TrigContract.Intent.SetTo(it)) },
            label = "Конец",
            placeholder = "−π",
            modifier = Modifier.weight(1f),
        )
        Text("]", style = PriveraTheme.text.formulaLarge, color = PriveraTheme.colors.muted)
    }

    // The result comes already computed in state.selection. A Problem shows only its message,
    // while Done shows the circle, the inequalities and the answer.
    when (val result = state.selection) {
        is RootsResult.Problem -> Text(
            text = result.message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        is RootsResult.Done -> {
            // The circle sits in its own card, centred by the inner Column and padded by
            // spacing.m.
            CardGroup {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(spacing.m),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The whole layout is handed to the circle view, which is the same object the
                    // inequality and answer sections below read from.
                    RootsCircleView(layout = result.layout)
                }
            }

            // Двойное неравенство по каждой серии; последняя строка —
            // ответ, она выделена цветом math.content.
            SectionLabel("Двойное неравенство", color = math.content)
            // Each series gets its own CardGroup. With two series, for example, there are two
            // separate cards, each holding its own inequality chain.
            result.layout.selections.forEach { selection ->
                CardGroup {
                    // Within a series card, dividers separate the lines in the same way as in the
                    // values table.
                    selection.lines.forEachIndexed { index, line ->
                        if (index > 0) {
                            GroupDivider(Modifier.padding(horizontal = spacing.l))
                        }
                        // Only the last line of each series counts as the answer. With three
                        // lines, only index 2 is coloured math.content. An empty list has
                        // lastIndex −1 and draws nothing.
                        val answer = index == selection.lines.lastIndex
                        Text(
                            text = formula(line),
                            style = PriveraTheme.text.formula,
                            color = if (answer) math.content else MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.padding(horizontal = spacing.l,
                                vertical = 9.dp),
                        )
                    }
                }
            }

            // Итоговый ответ — отдельная карточка с заголовком.
            AnswerCard(
                title = "Корни на отрезке",
                containerColor = math.container,
                contentColor = math.content,
            ) {
                // The combined answer string is formatted like the other formulas, but in the
                // larger style and in the accent colour.
                Text(
                    text = formula(result.layout.answer),
                    style = PriveraTheme.text.formulaLarge,
                    color = math.content,
                )
            }
        }
    }

    // This syntax hint is shown in roots mode whatever the result is, below the result or the
    // problem message.
    Text(
        text = "Серии — через точку с запятой; можно ±2π/3 + 2πk и (−1)^k π/6 + πk. " +
            "Углы — доли π, кратные π/12.",
        style = MaterialTheme.typography.bodySmall,
        color = PriveraTheme.colors.muted,
    )
}

/** Поле ввода с кнопкой π, дописывающей π в конец значения. */
@Composable
private fun PiField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // Each field reads the focus manager itself, so Done closes the keyboard without the caller
    // passing anything in.
    val focus = LocalFocusManager.current
    // The field holds no text state of its own: it shows value and reports edits through onChange.
    // The π button calls onChange(value + "π"), so "5" becomes "5π" through the same dispatch path
    // as typing. Unlike the angle field, it has no error display.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        singleLine = true,
        textStyle = PriveraTheme.text.mono,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        trailingIcon = {
            TextButton(onClick = { onChange(value + "π") }) { Text("π") }
        },
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
    )
}
