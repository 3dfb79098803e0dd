/*
 * Renders the truth-table screen from a TruthStore. It collects the store's state and shows an
 * expression field with a row of symbol keys. Below that it shows either a problem note or the
 * finished table with step controls. Both typing and key taps go through `edit`, which updates a
 * local TextFieldValue and dispatches only the text to the store. The state's result and step then
 * decide what is drawn: which grid columns are visible, whether true rows are highlighted, and
 * when the summary card appears. Step buttons first drop focus and then dispatch step intents.
 * StretchRow lays the grid's columns out side by side, widened to fill the card.
 */
package com.mitafen.privera.feature.truth.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.logicText
import com.mitafen.privera.components.rememberLogicFont
import com.mitafen.privera.core.logic.TruthResult
import com.mitafen.privera.core.logic.TruthTable
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel

/**
 * Each pair is the glyph inserted into the field and the spoken name used as that key's content
 * description. The list order is the key order on screen, and each key takes an equal share of the
 * row's width.
 */
private val KEYS = listOf(
    "¬" to "не", "∧" to "и", "∨" to "или", "→" to "следует",
    "≡" to "равносильно", "(" to "открыть скобку", ")" to "закрыть скобку",
)

/**
 * Each grid column is laid out as its own Column, so these fixed heights are what keep headers and
 * rows lined up across columns.
 */
private val HEADER_HEIGHT = 44.dp
private val ROW_HEIGHT = 38.dp

/** Truth-table tool: the expression field with symbol keys, the stepwise grid and its summary. */
@Composable
fun TruthScreen(store: TruthStore, navController: NavController) {
    // The collected state supplies the result, the step and the expression. The expression is read
    // only to seed the field's first value below.
    val state by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val font = rememberLogicFont()
    val spacing = PriveraTheme.spacing
    val subject = PriveraTheme.colors.informatics

    // A real TextFieldValue (not a plain String + controller) so the cursor
    // position inside the field is readable; `SymbolKeys` inserts at it.
    val fieldState = remember { mutableStateOf(TextFieldValue(state.expression, TextRange(state.expression.length))) }
    // Shorthand so callbacks pass only the new value. After the initial `remember`, the field
    // changes only through this path, never from later store state.
    fun edit(value: TextFieldValue) = edit(store, fieldState, value)
    // Drops focus before dispatching so the keyboard closes as the grid changes; all four step
    // buttons go through here.
    fun look(intent: TruthContract.Intent) {
        focus.clearFocus()
        store.dispatch(intent)
    }

    Scaffold(topBar = {
        NotebookHeader("Таблица истинности", eyebrow = "Инструмент", accent = subject.content,
            navigation = { BackButton { navController.popBackStack() } })
    }, containerColor = MaterialTheme.colorScheme.background) { padding ->
        InformaticsAccent {
            // The Scaffold padding is applied and then marked consumed, so imePadding adds only
            // the keyboard height beyond it. The scroll sits before the inner padding, so that
            // padding scrolls with the content.
            Column(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding()
                .pointerInput(Unit) { detectTapGestures(onTap = { focus.clearFocus() }) }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter).padding(top = spacing.xl, bottom = spacing.section),
                verticalArrangement = Arrangement.spacedBy(spacing.l)) {

                val result = state.result
                // Non-null only for a Problem result; a Done result leaves it null.
                val message = (result as? TruthResult.Problem)?.message
                // An empty or whitespace-only expression counts as not submitted. That keeps the
                // field out of its error state and renders the problem note as plain text.
                val submitted = state.expression.isNotBlank()

                CardGroup {
                    Column(Modifier.padding(spacing.l), verticalArrangement = Arrangement.spacedBy(spacing.m)) {
                        ExpressionField(
                            field = fieldState.value,
                            onChange = ::edit,
                            isError = message != null && submitted,
                            font = font,
                            onDone = { focus.clearFocus() },
                        )
                        // The tapped glyph replaces the current selection. For example, "AB" with
                        // the cursor collapsed at 1 and "∧" tapped gives "A∧B" with the cursor at
                        // 2. With 0..1 selected, "¬" gives "¬B" with the cursor at 1.
                        SymbolKeys(font) { symbol ->
                            val field = fieldState.value
                            val text = field.text
                            // Uses min and max rather than start and end, because a selection
                            // dragged right-to-left has its start after its end.
                            val start = field.selection.min
                            val end = field.selection.max
                            val inserted = text.substring(0, start) + symbol + text.substring(end)
                            // The cursor lands right after the inserted symbol, so repeated taps
                            // append in order.
                            edit(TextFieldValue(inserted, TextRange(start + symbol.length)))
                        }
                        Text(
                            logicText("С клавиатуры: ! или НЕ, & или И, | или ИЛИ, -> и ==. Переменные — латинские буквы.", font),
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                when (result) {
                    is TruthResult.Problem -> ProblemNote(result.message, submitted)

                    is TruthResult.Done -> {
                        val table = result.table
                        val step = state.step
                        SectionLabel("Столбец на каждую операцию", Modifier.padding(top = spacing.s))
                        TruthGrid(table, step, font)

                        Text(
                            "Наборы идут по порядку двоичных чисел, первая переменная — старший разряд. " +
                                "Подсвечены строки, где выражение истинно.",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )

                        // The summary appears when every column is shown at once (null step) or
                        // when the step has reached captions.size. For example, with 3 captions,
                        // step 3 shows the card.
                        if (step == null || step == table.captions.size) {
                            AnswerCard(label = "Итог") {
                                Text(table.summary, style = MaterialTheme.typography.titleMedium,
                                    color = MaterialTheme.colorScheme.onSurface)
                            }
                        }
                        // Each control dispatches through `look`, so focus is cleared before the
                        // step changes.
                        StepControls(
                            captions = table.captions, step = step,
                            onStart = { look(TruthContract.Intent.StartSteps) },
                            onBack = { look(TruthContract.Intent.Back) },
                            onNext = { look(TruthContract.Intent.Next) },
                            onAll = { look(TruthContract.Intent.ShowAll) },
                            styleExplanation = { text -> logicText(text, font) },
                        )
                    }
                }
            }
        }
    }
}

/** Remaps the accent once for the whole screen, so every child inherits it. */
@Composable
private fun InformaticsAccent(content: @Composable () -> Unit) {
    val subject = PriveraTheme.colors.informatics
    // Only the primary and primary-container roles are replaced; every other colour role is
    // inherited from the enclosing theme.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = subject.content, onPrimary = PriveraTheme.colors.card,
            primaryContainer = subject.container, onPrimaryContainer = subject.content,
        ),
        content = content,
    )
}

@Composable
private fun ExpressionField(field: TextFieldValue, onChange: (TextFieldValue) -> Unit, isError: Boolean, font: FontFamily, onDone: () -> Unit) {
    val colors = PriveraTheme.colors
    val style = PriveraTheme.text.monoLarge
    // The visual transformation uses OffsetMapping.Identity. That holds only if logicText keeps
    // the character count of its input; otherwise cursor and selection positions would map to the
    // wrong characters.
    OutlinedTextField(
        value = field, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), textStyle = style,
        label = { Text("Выражение") },
        placeholder = { Text(logicText("например, ¬A ∨ B", font), style = style, color = colors.muted) },
        isError = isError, singleLine = true, shape = MaterialTheme.shapes.medium,
        visualTransformation = VisualTransformation { TransformedText(logicText(it.text, font), OffsetMapping.Identity) },
        keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.background,
            unfocusedContainerColor = MaterialTheme.colorScheme.background,
            errorContainerColor = MaterialTheme.colorScheme.background,
            errorBorderColor = colors.attention, errorCursorColor = colors.attention,
            errorLabelColor = colors.attention,
        ),
    )
}

/** One key per symbol; a tap hands its glyph to [onKey], and its spoken
 * name is set as the key's content description. */
@Composable
private fun SymbolKeys(font: FontFamily, onKey: (String) -> Unit) {
    val subject = PriveraTheme.colors.informatics
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs)) {
        // Clipping comes before the background and clickable, so the fill and the touch ripple
        // both follow the rounded shape.
        KEYS.forEach { (lit, denotation) ->
            Box(
                Modifier.weight(1f).height(PriveraTheme.spacing.touch)
                    .clip(MaterialTheme.shapes.small).background(subject.container)
                    .clickable(role = Role.Button) { onKey(lit) }
                    .semantics { contentDescription = denotation },
                contentAlignment = Alignment.Center,
            ) { Text(logicText(lit, font), style = PriveraTheme.text.monoLarge, color = subject.content) }
        }
    }
}

@Composable
private fun ProblemNote(message: String, submitted: Boolean) {
    val colors = PriveraTheme.colors
    // Before anything is submitted, the message reads as muted guidance; once text exists, it is
    // boxed in attention colours.
    if (!submitted) {
        Text(message, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        Surface(Modifier.fillMaxWidth(), color = colors.attentionContainer, shape = MaterialTheme.shapes.medium) {
            Text(message, style = MaterialTheme.typography.bodyMedium, color = colors.attention,
                modifier = Modifier.padding(horizontal = PriveraTheme.spacing.l, vertical = PriveraTheme.spacing.m))
        }
    }
}

/** The table as a row of columns: a header cell over one 0/1 cell per row.
 * Columns past the current step stay hidden; rows where the revealed result
 * is true are highlighted, and the result column is set in bold. */
@Composable
private fun TruthGrid(table: TruthTable, step: Int?, font: FontFamily) {
    val colors = PriveraTheme.colors
    val subject = colors.informatics
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = colors.card,
            border = BorderStroke(1.dp, colors.hairline)) {
            val scroll = rememberScrollState()
            val columnCount = table.columns.size
            val variableCount = table.variables.size
            // With no columns this is -1. `lastOrNull` then yields null, which makes answerShown
            // false, so no row is ever marked.
            val answerIndex = columnCount - 1
            // Rows are highlighted only once the result column is revealed.
            val answerShown = table.columns.lastOrNull()?.let { answer -> step == null || answer.step <= step } == true

            // Columns stretch to the card's width; a wider table scrolls sideways.
            StretchRow(minWidth = maxWidth,
                modifier = Modifier.horizontalScroll(scroll)) {
                table.columns.forEachIndexed { index, column ->
                    val isResult = index == answerIndex
                    // For example, with step 2, columns whose step is at most 2 are visible and
                    // only those with step exactly 2 count as current. With a null step,
                    // everything is visible and nothing is current.
                    val visible = step == null || column.step <= step
                    val current = step != null && column.step == step
                    // The code treats the first variableCount columns as inputs. With 2 variables,
                    // column 2 is the first operation column and gets the stronger divider on its
                    // left edge.
                    val dividerEndsInputs = index == variableCount
                    // The divider is drawn on each column's left edge. Column 0 gets none, so no
                    // line doubles the card's own border.
                    val divider = when {
                        index == 0 -> Color.Transparent

                        dividerEndsInputs -> colors.muted

                        else -> colors.hairline
                    }
                    // Hidden columns are still composed and measured, but their text is
                    // transparent. Their widths therefore stay fixed as steps reveal them, and the
                    // layout does not jump.
                    val headerColor = when {
                        !visible -> Color.Transparent

                        isResult || current -> subject.content

                        index < variableCount -> MaterialTheme.colorScheme.onSurface

                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    // A vertical line at x = 0, running the full column height, drawn behind the
                    // header and cells.
                    Column(Modifier.drawBehind {
                        drawLine(divider, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = 1.dp.toPx())
                    }) {
                        val headerBackground = when {
                            !visible -> colors.well

                            isResult || current -> subject.container

                            else -> colors.well
                        }
                        Box(Modifier.fillMaxWidth().height(HEADER_HEIGHT)
                            .background(headerBackground)
                            .drawBehind {
                                // The 1.5dp line is centred 0.75dp above the bottom edge, half its
                                // stroke, so it sits entirely inside the header box.
                                drawLine(colors.hairline, Offset(0f, size.height - 0.75.dp.toPx()),
                                    Offset(size.width, size.height - 0.75.dp.toPx()), strokeWidth = 1.5.dp.toPx())
                            }
                            .padding(horizontal = PriveraTheme.spacing.m),
                            contentAlignment = Alignment.Center) {
                            Text(logicText(column.header, font), style = PriveraTheme.text.mono, color = headerColor,
                                softWrap = false, maxLines = 1)
                        }
                        // The mark depends only on the answer column's value in the same row, so
                        // the highlight spans every column, hidden ones included. `getOrNull`
                        // yields no mark if the answer column has fewer values.
                        column.values.forEachIndexed { rowIndex, value ->
                            val rowMarked = answerShown && answerIndex < table.columns.size &&
                                table.columns[answerIndex].values.getOrNull(rowIndex) == true
                            val cellBackground = if (rowMarked) subject.container else Color.Transparent
                            val cellColor = when {
                                !visible -> Color.Transparent

                                (isResult || current) && value -> subject.content

                                value -> MaterialTheme.colorScheme.onSurface

                                else -> colors.muted
                            }
                            Box(Modifier.fillMaxWidth().height(ROW_HEIGHT)
                                .background(cellBackground)
                                .drawBehind {
                                    // Row 0 skips its top rule because the header already draws a
                                    // line along its bottom.
                                    if (rowIndex > 0) {
                                        drawLine(colors.hairline, Offset(0f, 0f),
                                            Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
                                    }
                                }
                                .padding(horizontal = PriveraTheme.spacing.m),
                                contentAlignment = Alignment.Center) {
                                // Bold marks the result column; every other column uses medium
                                // weight.
                                Text(if (value) "1" else "0", style = PriveraTheme.text.mono, color = cellColor,
                                    fontWeight = if (isResult) FontWeight.Bold else FontWeight.Medium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A horizontal row that gives every child its max intrinsic width and, when the total falls short of
 * [minWidth] (or the incoming minimum width), splits the difference evenly among the children, the
 * remainder going to the last one.
 */
@Composable
private fun StretchRow(minWidth: Dp, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val intrinsics = measurables.map { it.maxIntrinsicWidth(Int.MAX_VALUE) }
        val totalIntrinsic = intrinsics.sum()
        // The row must be at least the card's width passed in, and at least what the parent
        // demands.
        val targetWidth = maxOf(constraints.minWidth, minWidth.roundToPx())
        // A table already wider than the target gets no extra space and simply overflows into the
        // horizontal scroll.
        val spare = (targetWidth - totalIntrinsic).coerceAtLeast(0)
        // Guards the division when there are no children.
        val eachSpare = if (measurables.isEmpty()) 0 else spare / measurables.size
        val placeables = measurables.mapIndexed { index, measurable ->
            val extra = if (index == measurables.lastIndex) spare - eachSpare * (measurables.size - 1) else eachSpare
            // A fixed width makes each column exactly its share, so the fillMaxWidth header and
            // cell boxes inside it all match.
            measurable.measure(Constraints.fixedWidth(intrinsics[index] + extra))
        }
        // Reports the summed widths, which the scroll container can then scroll when they exceed
        // the visible area.
        val width = maxOf(placeables.sumOf { it.width }, constraints.minWidth)
        // The tallest child sets the height; with no children it is 0.
        val height = placeables.maxOfOrNull { it.height } ?: 0
        layout(width, height) {
            var x = 0
            placeables.forEach { placeable ->
                placeable.placeRelative(x, 0)
                x += placeable.width
            }
        }
    }
}

/** Sets the field first so the cursor updates at once; the store gets only the text, never the selection. */
internal fun edit(store: TruthStore, field: MutableState<TextFieldValue>, value: TextFieldValue) {
    // The field is written before dispatching, so the text and cursor show at once whether or not
    // the store's state changes in response.
    field.value = value
    store.dispatch(TruthContract.Intent.SetExpression(value.text))
}
