/*
 * Renders a Compose screen for the Fano tool in three modes, reading state from FanoStore and
 * sending every edit, tab switch and step action back as a FanoContract.Intent. The input card
 * always shows the codes field, then the fields for the current mode, and a Problem result that is
 * not incomplete marks the field it names as an error. A Done result is drawn as its layout blocks
 * (lines, tree, table), each shown or tinted according to the nullable step, followed by the
 * answer card and the step controls. Small helpers set backtick-quoted text in monospace, decide
 * block visibility and colour from the step, and clear focus before dispatching.
 */
package com.mitafen.privera.feature.fano.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.SubjectAccent
import com.mitafen.privera.core.fano.FanoBlock
import com.mitafen.privera.core.fano.FanoField
import com.mitafen.privera.core.fano.FanoMode
import com.mitafen.privera.core.fano.FanoResult
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.feature.mathtool.LabeledNumberField
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.navigation.FanoRoute

/**
 * Gives the hint under the input card for each mode. It is an expression-bodied when with no else,
 * so every FanoMode entry needs a branch here.
 */
private fun hint(mode: FanoMode) = when (mode) {
    FanoMode.NEW -> "Коды через запятую: А 00, Б 010. Если коды ещё не"
        .plus(" выбраны, оставьте поле пустым. Наибольшая длина — если в условии")
        .plus(" сказано «длина кода не больше…».")
    FanoMode.WORD -> "Слово или частоты букв: КОЛОКОЛА или А15 Б10 В8."
        .plus(" Буквы без кода получат коды из свободных ветвей.")
    FanoMode.DECODE -> "Несколько цепочек — через «;»: найдётся та, у которой"
        .plus(" расшифровка одна.")
}

/**
 * Reads state only. Each change of field, mode or step is dispatched to the store, and the screen
 * redraws from the state the store emits next.
 */
@Composable
fun FanoScreen(
    route: FanoRoute,
    store: FanoStore,
    navController: NavController,
) {
    // Recomposes on every new state, and collection stops while the lifecycle is below STARTED.
    val state by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val spacing = PriveraTheme.spacing
    val scheme = MaterialTheme.colorScheme
    val subject = PriveraTheme.colors.informatics
    val mono = PriveraTheme.text.mono
    val input = state.input
    val mode = state.mode

    // Keyed on route, so Open is dispatched when the screen enters composition or the route
    // changes, not on each recomposition.
    LaunchedEffect(route) { store.dispatch(FanoContract.Intent.Open(route.mode)) }

    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Условие Фано",
                label = "Инструмент",
                accent = subject.content,
                navigation = { BackButton { navController.popBackStack() } },
            )
        },
        containerColor = scheme.background,
    ) { padding ->
        SubjectAccent(subject) {
            // Modifier order matters. consumeWindowInsets after the scaffold padding stops
            // imePadding from counting insets twice, and the tap detector clears focus so the
            // keyboard closes on a tap outside a field. verticalScroll comes before the inner
            // padding, so that padding scrolls with the content.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .imePadding()
                    .pointerInput(Unit) { detectTapGestures { focus.clearFocus() } }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = spacing.gutter)
                    .padding(top = spacing.xl, bottom = spacing.section),
                verticalArrangement = Arrangement.spacedBy(spacing.l),
            ) {
                // The tab index is the enum ordinal both ways, so the tab order follows the
                // declaration order of FanoMode.
                SegmentedTabs(
                    labels = FanoMode.entries.map { it.title },
                    selected = mode.ordinal,
                    onSelect = { look(focus, store, FanoContract.Intent.SetMode(FanoMode.entries[it])) },
                )

                // Null when the result is not a Problem or is marked incomplete. An incomplete
                // problem therefore never turns a field red.
                val problem = (state.result as? FanoResult.Problem)?.takeUnless { it.incomplete }
                // Base options for every field: Next moves focus to the field below, and
                // autocorrect is off so code strings are not changed.
                val text = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                    autoCorrect = false,
                )
                // copy keeps ImeAction.Next and autoCorrect false and changes only the keyboard
                // type.
                val number = text.copy(keyboardType = KeyboardType.Number)
                // onDone only fires for fields that set ImeAction.Done, which is the last field of
                // each mode. It clears focus to close the keyboard.
                val actions = KeyboardActions(
                    onNext = { focus.moveFocus(FocusDirection.Down) },
                    onDone = { focus.clearFocus() },
                )

                CardGroup {
                    Column(
                        Modifier.padding(spacing.l),
                        verticalArrangement = Arrangement.spacedBy(spacing.m),
                    ) {
                        // The codes field is shared by all three modes and stays first, so Next
                        // always moves from it into the mode-specific fields.
                        LabeledNumberField(
                            value = input.codes,
                            label = "Коды букв",
                            onValueChange = { store.dispatch(FanoContract.Intent.SetCodes(it)) },
                            keyboardOptions = text,
                            keyboardActions = actions,
                            textStyle = mono,
                            isError = problem.isError(FanoField.CODES),
                        )
                        when (mode) {
                            // The two numeric fields split the row equally through weight(1f).
                            FanoMode.NEW -> Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                                LabeledNumberField(
                                    value = input.count,
                                    label = "Новых букв",
                                    onValueChange = { store.dispatch(FanoContract.Intent.SetCount(it)) },
                                    keyboardOptions = number,
                                    keyboardActions = actions,
                                    modifier = Modifier.weight(1f),
                                    isError = problem.isError(FanoField.COUNT),
                                )
                                // Last field in NEW mode, so Done replaces Next here.
                                LabeledNumberField(
                                    value = input.maxLength,
                                    label = "Длина не больше",
                                    onValueChange = { store.dispatch(FanoContract.Intent.SetMaxLength(it)) },
                                    keyboardOptions = number.copy(imeAction = ImeAction.Done),
                                    keyboardActions = actions,
                                    modifier = Modifier.weight(1f),
                                    isError = problem.isError(FanoField.MAX_LENGTH),
                                )
                            }
                            FanoMode.WORD -> LabeledNumberField(
                                value = input.word,
                                label = "Слово или частоты",
                                onValueChange = { store.dispatch(FanoContract.Intent.SetWord(it)) },
                                keyboardOptions = text.copy(imeAction = ImeAction.Done),
                                keyboardActions = actions,
                                textStyle = mono,
                                isError = problem.isError(FanoField.WORD),
                            )
                            FanoMode.DECODE -> LabeledNumberField(
                                value = input.chain,
                                label = "Цепочка",
                                onValueChange = { store.dispatch(FanoContract.Intent.SetChain(it)) },
                                keyboardOptions = text.copy(imeAction = ImeAction.Done),
                                keyboardActions = actions,
                                textStyle = mono,
                                isError = problem.isError(FanoField.CHAIN),
                            )
                        }
                        ToolHint(text = hint(mode))
                    }
                }

                // This is a statement when, so a result that is neither Done nor Problem draws
                // nothing below the input card.
                when (val result = state.result) {
                    is FanoResult.Done -> {
                        val layout = result.layout
                        val step = state.step
                        // Blocks are drawn in layout order. Each one is skipped when its step is
                        // not yet open, so stepping forward reveals them one after another.
                        layout.blocks.forEach { block ->
                            when (block) {
                                is FanoBlock.Lines -> if (step.isVisible(block.step)) {
                                    CardGroup {
                                        Column(
                                            Modifier.padding(spacing.l),
                                            verticalArrangement = Arrangement.spacedBy(spacing.s),
                                        ) {
                                            // Each line goes through withCodes, so any part
                                            // between backticks is drawn in the monospace family.
                                            block.lines.forEach { line ->
                                                Text(
                                                    text = withCodes(line, mono.fontFamily),
                                                    style = MaterialTheme.typography.bodyMedium,
                                                    color = step.stepColor(subject, scheme, block.step),
                                                )
                                            }
                                        }
                                    }
                                }
                                is FanoBlock.Tree -> if (step.isVisible(block.step)) {
                                    // The tree is gated by its step like the other blocks but is
                                    // never tinted.
                                    CardGroup {
                                        FanoTree(
                                            leaves = block.leaves,
                                            modifier = Modifier.padding(vertical = spacing.m),
                                        )
                                    }
                                }
                                is FanoBlock.Table -> if (step.isVisible(block.step)) {
                                    CardGroup {
                                        Box(Modifier.padding(spacing.m)) {
                                            ColumnsTable(
                                                rows = block.rows,
                                                ink = step.stepColor(subject, scheme, block.step),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // The answer shows when stepping is off, or when the step equals the
                        // number of captions. With three captions, step 3 shows it and step 2 does
                        // not.
                        if (step == null || step == layout.captions.size) {
                            AnswerCard {
                                Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                                    layout.answer.forEach { line ->
                                        Text(
                                            text = withCodes(line, mono.fontFamily),
                                            style = MaterialTheme.typography.titleMedium,
                                            color = scheme.onSurface,
                                        )
                                    }
                                }
                            }
                        }
                        // Every step action goes through look, so focus is cleared and the
                        // keyboard closes before the step changes.
                        StepControls(
                            captions = layout.captions,
                            step = step,
                            onShowSteps = { look(focus, store, FanoContract.Intent.StartSteps) },
                            onBack = { look(focus, store, FanoContract.Intent.Back) },
                            onNext = { look(focus, store, FanoContract.Intent.Next) },
                            onShowAll = { look(focus, store, FanoContract.Intent.ShowAll) },
                        )
                    }
                    is FanoResult.Problem -> Text(
                        text = withCodes(result.message, mono.fontFamily),
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (result.incomplete) scheme.onSurfaceVariant else PriveraTheme.colors.attention,
                    )
                }
            }
        }
    }
}

/**
 * Таблица по столбцам: первая строка — шапка, под ней линия. Высота строк
 * одинаковая, текст в ячейке — в одну строку.
 */
@Composable
private fun ColumnsTable(rows: List<List<String>>, ink: Color) {
    // Precondition: rows must not be empty, and every row must be at least as long as the header.
    // rows[0] fixes the column count, and row[column] is indexed directly.
    val spacing = PriveraTheme.spacing
    val mono = PriveraTheme.text.mono.fontFamily
    // Lays the table out column by column inside a horizontal scroll, so a wide table scrolls
    // sideways rather than wrapping.
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        rows[0].indices.forEach { column ->
            Column(Modifier.width(IntrinsicSize.Max), horizontalAlignment = Alignment.CenterHorizontally) {
                rows.forEachIndexed { index, row ->
                    if (index == 1) {
                        HorizontalDivider(Modifier.fillMaxWidth(), color = PriveraTheme.colors.hairline)
                    }
                    // The columns are separate Column layouts, so the fixed ROW_HEIGHT is what
                    // keeps cells in the same row level with each other.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(ROW_HEIGHT)
                            .padding(horizontal = spacing.s),
                        contentAlignment = Alignment.Center,
                    ) {
                        // maxLines = 1 keeps a cell's text on one line, so it cannot grow taller
                        // than ROW_HEIGHT.
                        Text(
                            text = withCodes(row[column], mono),
                            style = when (index) {
                                // Row 0 is the header: it uses the smaller label style and
                                // onSurfaceVariant, while the rows below use ink.
                                0 -> MaterialTheme.typography.labelMedium
                                else -> MaterialTheme.typography.bodyMedium
                            },
                            color = if (index == 0) MaterialTheme.colorScheme.onSurfaceVariant else ink,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/** Части текста между обратными кавычками набираются моноширинным шрифтом. */
private fun withCodes(text: String, mono: FontFamily?) = buildAnnotatedString {
    // Collects characters into plain and flushes the collected text each time a backtick switches
    // between plain and code text. For "A `010` B" this gives "A ", then "010" in monospace, then
    // " B".
    val plain = StringBuilder()
    var inCode = false
    fun flush() {
        // Skips empty chunks, so two backticks in a row or a backtick at the start add nothing.
        if (plain.isEmpty()) return
        if (inCode) {
            withStyle(SpanStyle(fontFamily = mono)) { append(plain.toString()) }
        } else {
            append(plain.toString())
        }
        plain.clear()
    }
    for (ch in text) {
        // Backticks are never appended to the output; they only flip inCode.
        if (ch == '`') {
            flush()
            inCode = !inCode
        } else {
            plain.append(ch)
        }
    }
    // Emits the trailing text. After an odd number of backticks inCode is still true, so the rest
    // of the string comes out monospace.
    flush()
}

/**
 * Shared by every cell, so all columns of a ColumnsTable have the same row height.
 */
private val ROW_HEIGHT = 32.dp

/**
 * A null receiver gives a null field, which never equals a real FanoField, so nothing is marked as
 * an error.
 */
private fun FanoResult.Problem?.isError(field: FanoField) = this?.field == field

/** Блок виден, если пошаговый режим выключен или его шаг уже открыт. */
private fun Int?.isVisible(step: Int) = this == null || step <= this

/**
 * Only the block whose step equals the current step gets the subject accent. With step 2, a step-2
 * block is accented and a step-1 block uses onSurface, and with a null step everything uses
 * onSurface.
 */
private fun Int?.stepColor(subject: SubjectColors, scheme: ColorScheme, step: Int): Color =
    if (this != null && step == this) subject.content else scheme.onSurface

/**
 * Used for tab switches and step actions. Clearing focus first closes the keyboard before the
 * store changes the shown content.
 */
private fun look(focus: FocusManager, store: FanoStore, intent: FanoContract.Intent) {
    focus.clearFocus()
    store.dispatch(intent)
}
