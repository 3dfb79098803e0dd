/*
 * Renders the Punnett square tool from the store's state: two genotype fields, a chip per detected
 * gene to toggle incomplete dominance, and then either a problem message or the step-by-step
 * solution. Every edit or button press goes back to the store as an intent, and the screen redraws
 * from whatever state the store emits next. In the solution, the current step decides what is
 * visible. Lines with step below 3 are gametes, step 3 is the grid itself, and lines above 3 are
 * ratios. Most taps and any touch on the scrolling column also clear focus, so the keyboard goes
 * away.
 */
package com.mitafen.privera.feature.punnett.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.genetics.PunnettLayout
import com.mitafen.privera.core.genetics.PunnettResult
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.periodic.presentation.InkChip

/**
 * Экран решётки Пеннета -- обёртка над [PunnettStore]. Внутри один цельный
 * скролл: ввод генотипов родителей, выбор генов с неполным доминированием,
 * строки решения, сама сетка и [StepControls] для пошагового показа.
 *
 * Клавиатура уводится двумя способами: Done на последнем поле или касание
 * вне поля.
 */
@Composable
fun PunnettScreen(
    store: PunnettStore,
    navController: NavController,
) {
    // Lifecycle-aware collection stops updates while the screen is not at least started, and each
    // new state recomposes the whole column.
    val state by store.state.collectAsStateWithLifecycle()
    val accent = PriveraTheme.colors.subject("biology")
    val spacing = PriveraTheme.spacing
    // One focus manager is shared by the touch handler, the Done action and every dispatch through
    // dispatchAndClearFocus.
    val focusManager = LocalFocusManager.current

    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Решётка Пеннета",
                kind = "Инструмент",
                accent = accent.content,
                navigationIcon = { BackButton { navController.popBackStack() } },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                // Отступы Scaffold'а уже учтены, под клавиатуру -- свой отступ.
                .consumeWindowInsets(padding)
                .imePadding()
                .pointerInput(Unit, PunnettTapClearFocus(focusManager))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter, vertical = spacing.xl),
            verticalArrangement = Arrangement.spacedBy(spacing.l),
        ) {
            // ---- Генотипы родителей. ----
            Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
                // Оба поля делят ряд поровну. ImeAction.Next на первом поле
                // переводит фокус к отцу; Done на последнем убирает клавиатуру.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.m),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only onDone is wired in the keyboard actions, so the Next key on this field
                    // keeps its default behaviour of moving focus forward, and the empty onDone is
                    // never reached.
                    GenotypeField(
                        value = state.mother,
                        label = "Мать",
                        placeholder = "AaBb",
                        imeAction = ImeAction.Next,
                        onChange = { store.dispatch(PunnettContract.Intent.SetMother(it)) },
                        onDone = { },
                        modifier = Modifier.weight(1f),
                    )
                    // The father's field is the last one, so its Done key clears focus and hides
                    // the keyboard.
                    GenotypeField(
                        value = state.father,
                        label = "Отец",
                        placeholder = "aabb",
                        imeAction = ImeAction.Done,
                        onChange = { store.dispatch(PunnettContract.Intent.SetFather(it)) },
                        onDone = { focusManager.clearFocus() },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Подсказка-памятка: какая буква чья и как пишется сцепленный
                // с полом ген.
                Text(
                    text = "Регистр буквы — доминантность. Ген, сцепленный с полом, пишут через X: XAXa, XaY.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // ---- Неполное доминирование: какие гены считать слитно. ----
            // Показываем кнопки только если задан хотя бы один ген -- иначе
            // блок пуст.
            if (state.genes.isNotEmpty()) {
                // The chips are built from state.genes, so they appear and disappear as the typed
                // genotypes change.
                Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
                    SectionLabel("Неполное доминирование", accent = accent.content)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                        for (gene in state.genes) {
                            // A chip is shown as on exactly when its gene is in the incomplete
                            // set. The same intent toggles it either way.
                            val on = state.incomplete.contains(gene)
                            InkChip(
                                on,
                                {
                                    // Focus is cleared before the toggle, so pressing a chip while
                                    // typing also dismisses the keyboard.
                                    store.dispatchAndClearFocus(
                                        focusManager,
                                        PunnettContract.Intent.ToggleIncomplete(gene),
                                    )
                                },
                                { Text("ген $gene", style = MaterialTheme.typography.labelMedium) },
                            )
                        }
                    }
                }
            }

            // A Problem result shows only its message. The gene chips above remain, but no
            // solution, grid or step controls are shown.
            when (val result = state.result) {
                is PunnettResult.Problem -> {
                    Text(
                        text = result.message,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                is PunnettResult.Done -> {
                    val layout = result.layout
                    // Без активного шага показываем всё решение.
                    val shown = state.step ?: layout.captions.size
                    // Step 3 is reserved for the grid, so a line tagged with step 3 falls into
                    // neither list and is never drawn.
                    val gametes = layout.lines.filter { it.step < PunnettStore.GRID_STEP && it.step <= shown }
                    val ratios = layout.lines.filter { it.step > PunnettStore.GRID_STEP && it.step <= shown }

                    if (gametes.isNotEmpty()) FormulaLines(gametes, state.step, accent.content)
                    // The grid stays visible from step 3 onward but gets its accent frame only
                    // while step is exactly 3. With step null it is drawn plain.
                    if (shown >= PunnettStore.GRID_STEP) PunnettGrid(layout, current = state.step == PunnettStore.GRID_STEP)
                    if (ratios.isNotEmpty()) FormulaLines(ratios, state.step, accent.content)

                    // Each control clears focus before sending its intent, the same as the chips.
                    StepControls(
                        captions = layout.captions,
                        step = state.step,
                        onStart = { store.dispatchAndClearFocus(focusManager, PunnettContract.Intent.StartSteps) },
                        onBack = { store.dispatchAndClearFocus(focusManager, PunnettContract.Intent.Back) },
                        onForward = { store.dispatchAndClearFocus(focusManager, PunnettContract.Intent.Next) },
                        onAll = { store.dispatchAndClearFocus(focusManager, PunnettContract.Intent.ShowAll) },
                    )
                }
            }
        }
    }
}

/**
 * Focus is cleared first and the intent is sent after it, so the keyboard is already closing when
 * the new state arrives.
 */
private fun PunnettStore.dispatchAndClearFocus(
    focusManager: FocusManager,
    intent: PunnettContract.Intent,
) {
    focusManager.clearFocus()
    dispatch(intent)
}

/**
 * A stateless field: the shown text is always the store's value. A keystroke appears only after
 * the store accepts it and emits new state.
 */
@Composable
private fun GenotypeField(
    value: String,
    label: String,
    placeholder: String,
    imeAction: ImeAction,
    onChange: (String) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same monospace style is used for the text and the placeholder, so the hint lines up with
    // what the user types.
    val monoStyle = PriveraTheme.text.mono
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        singleLine = true,
        textStyle = monoStyle,
        label = { Text(label) },
        placeholder = { Text(placeholder, style = monoStyle) },
        shape = MaterialTheme.shapes.medium,
        // Ascii: генотип -- набор латиницы, автокоррекция выключена.
        keyboardOptions = KeyboardOptions(
            autoCorrect = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/** Строки решения; строка текущего шага -- акцентным цветом. */
@Composable
private fun FormulaLines(lines: List<FormulaLine>, step: Int?, accent: Color) {
    // Lines are grouped in one card, with a divider between neighbours and none before the first.
    val spacing = PriveraTheme.spacing
    CardGroup {
        lines.forEachIndexed { index, line ->
            if (index > 0) GroupDivider(Modifier.padding(horizontal = spacing.l))
            // Highlighting needs a non-null step. When all steps are shown at once, every line
            // uses the normal surface colour.
            Text(
                text = line.pieces.annotated(),
                modifier = Modifier.padding(horizontal = spacing.l, vertical = 9.dp),
                color = if (step != null && line.step == step) accent else MaterialTheme.colorScheme.onSurface,
                style = PriveraTheme.text.formula,
            )
        }
    }
}

/** Наименьшая ширина ячейки сетки. */
private val MIN_CELL = 52.dp

/**
 * Сама решётка: верхняя строка -- гаметы отца, левый столбец -- гаметы
 * матери, внутри -- генотипы потомков. Ячейки стоят встык через
 * `spacedBy(1.dp)` на фоне цвета `hairline`, так что между ними видна тонкая
 * линия.
 *
 * Ширина ячейки -- по самой широкой подписи плюс отступы, но не меньше
 * [MIN_CELL]. Широкая сетка прокручивается по горизонтали сама, не двигая
 * остальной экран. Если текущий шаг -- сетка, рамка толще и цвета предмета.
 */
@Composable
private fun PunnettGrid(layout: PunnettLayout, current: Boolean) {
    val tokens = PriveraTheme.colors
    val accent = tokens.subject("biology")
    val spacing = PriveraTheme.spacing
    val monoStyle = PriveraTheme.text.mono

    // Ячейка растёт под ширину самой длинной подписи, чтобы текст не резался.
    val labels = layout.motherGametes + layout.fatherGametes + layout.grid.flatten()
    // Measuring happens here rather than at layout time, so every cell can get one shared width
    // and the columns line up.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The width is recomputed only when the layout, style, density, measurer or spacing changes.
    // For example, a widest label of 120 px at density 2 is 60 dp, plus twice spacing.m on top. A
    // 40 px label gives 20 dp plus padding, and if that sum stays under 52 dp the cell is 52 dp.
    val cellWidth = remember(layout, monoStyle, density, measurer, spacing) {
        // Every gamete and offspring label is measured in the monospace style, and the width comes
        // in pixels, so it is converted with the current density below.
        val widestLabel = labels.maxOf { measurer.measure(it.annotated(), monoStyle).size.width }
        val fitted = with(density) { widestLabel.toDp() } + spacing.m * 2
        maxOf(fitted, MIN_CELL)
    }

    Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
        SectionLabel("Решётка", accent = accent.content)
        Text(
            text = "Строки — гаметы матери, столбцы — гаметы отца.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The surface fill is the hairline colour, and the 1 dp gaps between cells let it show
            // through as grid lines. The border matches that fill unless the grid is the current
            // step.
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = tokens.hairline,
                border = BorderStroke(
                    if (current) 1.5.dp else 1.dp,
                    if (current) accent.content else tokens.hairline,
                ),
            ) {
                // Scrolling sits inside the surface, so a wide grid moves under a fixed rounded
                // frame while the rest of the screen stays put.
                Box(Modifier.horizontalScroll(rememberScrollState())) {
                    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(1.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The top-left corner has no label and only shows the header
                            // background.
                            Cell(null, cellWidth, accent.container, accent.content, monoStyle)
                            for (head in layout.fatherGametes) {
                                Cell(head, cellWidth, accent.container, accent.content, monoStyle)
                            }
                        }
                        // Row r of the grid is paired with mother gamete r, so the grid must not
                        // have more rows than motherGametes has entries.
                        for ((r, row) in layout.grid.withIndex()) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(1.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Row headers use the same accent colours as the column headers,
                                // which sets them apart from the offspring cells.
                                Cell(layout.motherGametes[r], cellWidth, accent.container, accent.content, monoStyle)
                                for (cell in row) {
                                    // Offspring cells use the card colour, so they stand out from
                                    // the accent headers around them.
                                    Cell(
                                        cell,
                                        cellWidth,
                                        tokens.card,
                                        MaterialTheme.colorScheme.onSurface,
                                        monoStyle,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Ячейка сетки: заданная ширина, высота не ниже порога касания, текст по
 * центру. Без [label] (угловая ячейка) остаётся только фон.
 */
@Composable
private fun Cell(
    label: List<Piece>?,
    width: Dp,
    background: Color,
    content: Color,
    monoStyle: TextStyle,
) {
    // The fixed width keeps every column the same size in each row. The minimum height keeps rows
    // at least touch height even when the label is short.
    Box(
        modifier = Modifier
            .width(width)
            .heightIn(min = PriveraTheme.spacing.touch)
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // A null label leaves an empty box that still takes its full width and height, which keeps
        // the header row aligned.
        if (label != null) {
            Text(label.annotated(), color = content, style = monoStyle)
        }
    }
}
