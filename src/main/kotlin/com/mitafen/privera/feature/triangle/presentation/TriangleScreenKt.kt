/*
 * Compose screen that solves a triangle from three of six inputs: three sides and three angles.
 * Six local TextFieldValue states mirror the store's text fields. Each edit dispatches SetField
 * and then reads the store's cleaned text back from store.state.value. The √ button writes into
 * the field recorded in target, which is the last one that gained focus. When the store holds a
 * Done result, Results shows the chosen variant's formula lines, answer table, figure and step
 * controls, and every step or variant action clears focus before it dispatches.
 */
package com.mitafen.privera.feature.triangle.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.core.triangle.AnswerRow
import com.mitafen.privera.core.triangle.TriangleLayout
import com.mitafen.privera.core.triangle.TriangleResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.feature.analysis.presentation.insert
import com.mitafen.privera.feature.mathtool.LabeledCard
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.SolutionCard
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import com.mitafen.privera.feature.periodic.presentation.InkChip

/**
 * Index order is a contract: side i reads and writes fields[i]. Each side is named after the vertex
 * opposite it (a is BC); angle k uses fields[k + 3].
 */
private val SIDE_FIELDS: List<Pair<String, String>> = listOf("a" to "BC", "b" to "CA", "c" to "AB")
/**
 * Angle names match the vertex letters, so angle A sits opposite side a and the k-th angle shares
 * its letter with the k-th side.
 */
private val ANGLE_FIELDS: List<String> = listOf("A", "B", "C")

/** Width of the name column in the answer table. */
private val NAME_WIDTH = 56.dp

@Composable
fun TriangleScreen(store: TriangleStore, navController: NavController) {
    // The collected state supplies the starting text of the fields and everything Results draws.
    val state by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val spacing = PriveraTheme.spacing
    val mono = monoFamily()

    // Built once from the state at first composition, since remember has no key. Later changes to
    // state.fields reach these values only through edit. Entries 0–2 are sides and 3–5 are angles.
    val fields = remember { List(6) { mutableStateOf(TextFieldValue(state.fields[it])) } }
    // Index of the field that receives "√". It starts at 0, so a tap on the button before any
    // field has been focused inserts into side a.
    var target by remember { mutableStateOf(0) }

    // The store may clean the typed text; when it does, the field shows the
    // cleaned text with the cursor at its end.
    fun edit(i: Int, value: TextFieldValue) {
        store.dispatch(TriangleContract.Intent.SetField(i, value.text))
        // If the store kept the text unchanged, the typed value keeps its own cursor and
        // selection. Otherwise, for example a 3-character input cleaned to 2 characters, a new
        // value is built with the cursor at 2.
        val clean = store.state.value.fields[i]
        fields[i].value = if (clean == value.text) value
        else TextFieldValue(clean, TextRange(clean.length))
    }

    MathToolScaffold("Решение треугольника", navController) {
        CardGroup {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = spacing.l),
                verticalArrangement = Arrangement.spacedBy(spacing.m),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                    // Each pair is destructured into the letter and its vertices, giving headers
                    // such as "a = BC".
                    SIDE_FIELDS.forEachIndexed { i, (name, vertices) ->
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                            Text("$name = $vertices", color = PriveraTheme.colors.muted, style = PriveraTheme.text.mono)
                            // onFocus records this side's index so that a later tap on √ inserts
                            // here.
                            TriangleField(
                                value = fields[i].value,
                                placeholder = name,
                                description = "Сторона $name, она же $vertices",
                                onFocus = { target = i },
                                onDone = { focus.clearFocus() },
                                onChange = { edit(i, it) },
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                    ANGLE_FIELDS.forEachIndexed { k, name ->
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                            Text("угол $name", color = PriveraTheme.colors.muted, style = PriveraTheme.text.mono)
                            // With last = k == 2, only angle C shows the Done IME action; the
                            // other five fields show Next. Only Done is wired to a callback, and
                            // it clears focus.
                            TriangleField(
                                value = fields[k + 3].value,
                                placeholder = name,
                                description = "Угол $name в градусах",
                                suffix = "°",
                                last = k == 2,
                                onFocus = { target = k + 3 },
                                onDone = { focus.clearFocus() },
                                onChange = { edit(k + 3, it) },
                            )
                        }
                    }
                }
                // The √ box is 1.5 touch targets wide and one tall. Its click builds the new value
                // with insert on the target field's current value and sends it through edit, so
                // the store cleans it like typed input.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.m),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Not focusable, so tapping it keeps the text field focused.
                    Box(
                        modifier = Modifier
                            .width(spacing.touch * 1.5f)
                            .height(spacing.touch)
                            .clip(MaterialTheme.shapes.small)
                            .background(PriveraTheme.colors.well)
                            .focusProperties { canFocus = false }
                            .clickable(role = Role.Button) { edit(target, fields[target].value.insert("√")) }
                            .semantics { contentDescription = "Вставить знак корня" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("√", color = MaterialTheme.colorScheme.onSurface, style = PriveraTheme.text.mono)
                    }
                    ToolHint(
                        "Заполните три поля. Стороны можно с корнем и дробью: 6√2, √3/2.",
                        Modifier.weight(1f),
                    )
                }
            }
        }
        // Results draws below the input card, in the scaffold's column.
        Results(state, store, focus, mono)
    }
}

/**
 * Shows nothing beyond the message for a Problem result. For a Done result it picks a layout by
 * state.variant and draws its parts, which depend on state.step: null means all lines are shown,
 * and a number limits the view to that step.
 */
@Composable
private fun ColumnScope.Results(
    state: TriangleContract.State,
    store: TriangleStore,
    focus: FocusManager,
    mono: FontFamily,
) {
    when (val result = state.result) {
        is TriangleResult.Problem -> {
            // ошибку показываем, только если хотя бы одно поле заполнено
            if (state.fields.any { it.isNotBlank() }) ToolMessage(result.message)
        }
        is TriangleResult.Done -> {
            // номер выбранного варианта не выходит за конец списка
            val layout = result.variants[state.variant.coerceAtMost(result.variants.lastIndex)]
            val step = state.step
            result.twoNote?.let { note ->
                Text(
                    note,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Variant chips appear only with the two-solution note.
                Row(horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s)) {
                    // Chip n is marked selected when it equals state.variant. Its label counts
                    // from 1, so n = 0 reads "Треугольник 1".
                    result.variants.indices.forEach { n ->
                        InkChip(n == state.variant, { chooseVariant(n, focus, store) }, { variantLabel(n) })
                    }
                }
            }
            // Keyed on mono, so FormulaLineText is rebuilt only when the font family changes.
            val lineText = remember(mono) { FormulaLineText(mono) }
            // SolutionCard gets formulaStep to read each line's step number, and it receives the
            // current step to compare against.
            SolutionCard(layout.lines, ::formulaStep, step) { line, color ->
                with(lineText) { Formula(line, color) }
            }
            // ответ виден без пошагового режима или на последнем шаге
            if ((step == null || step == layout.captions.size) && layout.answer.isNotEmpty()) {
                AnswerCard { answerCard(layout) }
            }
            // The figure card is skipped when the layout's figure has no sides.
            if (layout.figure.sides.isNotEmpty()) {
                LabeledCard("Чертёж") { labeledFigure(layout, step) }
            }
            // The four callbacks are passed in the order start, back, next and show all, and each
            // goes through look.
            StepControls(
                layout.captions,
                step,
                { look(focus, store, TriangleContract.Intent.StartSteps) },
                { look(focus, store, TriangleContract.Intent.Back) },
                { look(focus, store, TriangleContract.Intent.Next) },
                { look(focus, store, TriangleContract.Intent.ShowAll) },
            )
        }
    }
}

/**
 * Clearing focus first means no text field keeps focus or the keyboard while the user moves
 * through the solution or switches variants.
 */
private fun look(focus: FocusManager, store: TriangleStore, intent: TriangleContract.Intent) {
    focus.clearFocus()
    store.dispatch(intent)
}

/**
 * The same path as the step controls, with the variant index carried in the intent.
 */
private fun chooseVariant(n: Int, focus: FocusManager, store: TriangleStore) {
    look(focus, store, TriangleContract.Intent.ChooseVariant(n))
}

@Composable
private fun variantLabel(n: Int) = Text("Треугольник ${n + 1}")

/**
 * Used as a function reference, so SolutionCard can read the step of each FormulaLine.
 */
private fun formulaStep(line: FormulaLine): Int = line.step

@Composable
private fun ColumnScope.answerCard(layout: TriangleLayout) {
    AnswerTable(layout.answer)
}

// Highlights the cevian of the selected step, if any.
@Composable
private fun ColumnScope.labeledFigure(layout: TriangleLayout, step: Int?) {
    // The step is used directly as the key into layout.cevians. With no step, null is passed.
    TriangleView(
        layout.figure,
        step?.let { layout.cevians[it] },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AnswerTable(rows: List<AnswerRow>) {
    // A plain monospace family, not the monoFamily() the screen uses for formula lines.
    val mono = FontFamily.Monospace
    // A single group holds every row, so the FlowRow lays out one column.
    val groups = listOf(rows)
    FlowRow {
        groups.forEach { group ->
            Column {
                group.forEach { row ->
                    Row {
                        // The fixed NAME_WIDTH keeps the values of all rows in one column.
                        // alignByBaseline lines up the italic name and the value on a shared
                        // baseline.
                        Text(annotated(row.name), modifier = Modifier.width(NAME_WIDTH).alignByBaseline(), style = PriveraTheme.text.formula.copy(fontStyle = FontStyle.Italic))
                        // An approximate value already starts with "≈", so no "= " is put in front of it.
                        val eq = if (row.value.joinToString("") { it.text }.startsWith("≈")) "" else "= "
                        // A plain "= " piece is put in front of the row's pieces, so a value "5"
                        // reads "= 5" while "≈ 4.2" stays as it is. Given rows take the math
                        // content color, and computed rows keep Color.Unspecified.
                        Text(mathText(annotated(listOf(Piece.Plain(eq)) + row.value), mono), modifier = Modifier.alignByBaseline(), color = if (row.given) PriveraTheme.colors.math.content else Color.Unspecified, style = PriveraTheme.text.formula)
                    }
                }
            }
        }
    }
}

/**
 * A single-line, 50 dp high field with centered mono text, drawn by TriangleFieldContent. It
 * reports focus gains and edits to its caller.
 */
@Composable
private fun TriangleField(
    value: TextFieldValue,
    placeholder: String,
    description: String,
    suffix: String = "",
    last: Boolean = false,
    onFocus: () -> Unit,
    onDone: () -> Unit,
    onChange: (TextFieldValue) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Per-field focus flag shared with the decoration, which reads it to pick the border color.
    val focused = remember { mutableStateOf(false) }
    val style = PriveraTheme.text.mono.copy(
        color = PriveraTheme.colors.math.content,
        textAlign = TextAlign.Center,
    )
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .onFocusChanged { state ->
                val gained = state.isFocused && !focused.value
                focused.value = state.isFocused
                if (gained) onFocus()
            }
            .semantics { contentDescription = description },
        textStyle = style,
        singleLine = true,
        cursorBrush = SolidColor(colors.primary),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Ascii,
            imeAction = if (last) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        decorationBox = { inner -> TriangleFieldContent(value, style, suffix, colors, focused, placeholder, inner) },
    )
}

// Decoration of the triangle text field: a bordered row holding the
// placeholder (while the text is empty), the inner field and an optional suffix.
@Composable
private fun TriangleFieldContent(
    value: TextFieldValue,
    style: TextStyle,
    suffix: String,
    colors: ColorScheme,
    focused: MutableState<Boolean>,
    placeholder: String,
    inner: @Composable () -> Unit,
) {
    // The modifiers are chained in order: background, then border, then padding. The padding
    // therefore lies inside the bordered, filled shape.
    val container = Modifier.fillMaxSize()
        .background(PriveraTheme.colors.math.container, MaterialTheme.shapes.small)
    // The border turns primary while the field is focused and is hairline otherwise.
    val color = if (focused.value) colors.primary else PriveraTheme.colors.hairline
    val border = container.border(1.5.dp, color, MaterialTheme.shapes.small)
    val padding = border.padding(horizontal = PriveraTheme.spacing.xs)
    Row(padding, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // The placeholder is drawn in the same Box, underneath the inner field, and only while
            // the text is empty, so it disappears at the first character.
            if (value.text.isEmpty()) {
                Text(placeholder, style = style.copy(color = PriveraTheme.colors.muted))
            }
            inner()
        }
        // The suffix sits outside the weighted Box, pinned to the right edge, while the value
        // stays centered in the remaining width.
        if (suffix.isNotEmpty()) Text(suffix, style = style)
    }
}
