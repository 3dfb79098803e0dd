/*
 * Renders the protein-biosynthesis tool as a Compose screen driven by a single store. The screen
 * reads the store's state as a lifecycle-aware flow and sends every user action back as a
 * ProteinContract.Intent. Task tabs, the chain field, role and direction chips and one
 * task-specific extra field make up the input card. Below it, a Problem result becomes a message,
 * and a Done result becomes step blocks, an answer card and step controls. Taps on tabs, chips and
 * step buttons pass through look, which clears focus before dispatching. Typing in a field
 * dispatches directly, so the keyboard stays open.
 */
package com.mitafen.privera.feature.protein.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.SubjectAccent
import com.mitafen.privera.components.rememberLogicFont
import com.mitafen.privera.components.withSymbols
import com.mitafen.privera.core.protein.ChainRole
import com.mitafen.privera.core.protein.Direction
import com.mitafen.privera.core.protein.ProteinResult
import com.mitafen.privera.core.protein.ProteinTask
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.feature.mathtool.LabeledNumberField
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.toolFieldColors
import com.mitafen.privera.feature.periodic.presentation.InkChip

/**
 * Экран инструмента «Биосинтез белка»: ввод цепи и параметров задачи,
 * ниже — пошаговый разбор результата.
 */
@Composable
fun ProteinScreen(store: ProteinStore, navController: NavController) {
    // Each new state emitted by the store recomposes the whole screen; collection pauses while the
    // lifecycle is below its started state.
    val state by store.state.collectAsStateWithLifecycle()
    // The same FocusManager serves the tap-outside handler, the Done keyboard actions and look, so
    // every path hides the keyboard the same way.
    val focus = LocalFocusManager.current
    val spacing = PriveraTheme.spacing
    val biology = PriveraTheme.colors.biology
    val scheme = MaterialTheme.colorScheme
    val font = rememberLogicFont()
    val input = state.input

    Scaffold(
        containerColor = scheme.background,
        topBar = {
            NotebookHeader(
                title = "Биосинтез белка",
                tag = "Инструмент",
                tagColor = biology.content,
                navigation = { BackButton { navController.popBackStack() } },
            )
        },
    ) { padding ->
        SubjectAccent(biology) {
            // Modifier order matters here. consumeWindowInsets marks the Scaffold padding as used,
            // so imePadding adds only the extra keyboard height instead of counting the bars
            // twice. The gutter and top/bottom padding come after verticalScroll, so they sit
            // inside the scrolling content and scroll with it.
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.l),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .imePadding()
                    // касание вне полей снимает фокус
                    .pointerInput(Unit) { detectTapGestures(onTap = { focus.clearFocus() }) }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = spacing.gutter)
                    .padding(top = spacing.xl, bottom = spacing.section),
            ) {
                // Tab positions come from ProteinTask.entries, and selection maps back through the
                // same list by index. The tab order and the enum order therefore always match:
                // selecting tab 1 dispatches SetTask(entries[1]).
                SegmentedTabs(
                    tabs = ProteinTask.entries.map { it.title },
                    selected = input.task.ordinal,
                    onSelect = { look(focus, store, ProteinContract.Intent.SetTask(ProteinTask.entries[it])) },
                )

                // Problem is null unless the current result is a Problem. In that case every
                // isError check below compares null with a number and yields false.
                val problem = state.result as? ProteinResult.Problem
                CardGroup {
                    Column(
                        modifier = Modifier.padding(spacing.l),
                        verticalArrangement = Arrangement.spacedBy(spacing.m),
                    ) {
                        // The field shows state.field, the raw text as typed, and sends each edit
                        // unchanged in SetChain. A Problem whose field is 1 marks this field as
                        // erroneous.
                        ChainField(
                            value = state.field,
                            direction = input.direction,
                            isError = problem?.field == 1,
                            onChange = { store.dispatch(ProteinContract.Intent.SetChain(it)) },
                            onDone = { focus.clearFocus() },
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(spacing.s),
                            verticalArrangement = Arrangement.spacedBy(spacing.xs),
                        ) {
                            // Draws one chip for each ChainRole entry. Only the entry equal to
                            // input.role is shown as selected, so exactly one chip is highlighted
                            // at a time.
                            ChainRole.entries.forEach { role ->
                                InkChip(
                                    selected = role == input.role,
                                    onClick = { look(focus, store, ProteinContract.Intent.SetRole(role)) },
                                ) { Text(role.title, style = MaterialTheme.typography.labelMedium) }
                            }
                        }
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(spacing.s),
                            verticalArrangement = Arrangement.spacedBy(spacing.xs),
                            itemVerticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Записана",
                                color = scheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Direction titles go through symbols, so hyphens in them cannot break
                            // across lines and prime marks are handled together with the logic
                            // font.
                            Direction.entries.forEach { direction ->
                                InkChip(
                                    selected = direction == input.direction,
                                    onClick = { look(focus, store, ProteinContract.Intent.SetDirection(direction)) },
                                ) {
                                    Text(symbols(font, direction.title), style = MaterialTheme.typography.labelMedium)
                                }
                            }
                        }
                        // Дополнительное поле зависит от задачи.
                        when (input.task) {
                            // The PROTEIN task needs no extra input, so nothing is drawn in this
                            // slot.
                            ProteinTask.PROTEIN -> Unit
                            // TRNA asks for a triplet number on a numeric keyboard. A Problem
                            // whose field is 2 marks this field, and the same number marks the
                            // HAIRPIN field, since only one of the two is ever on screen.
                            ProteinTask.TRNA -> LabeledNumberField(
                                value = input.triplet,
                                label = "Антикодон — триплет № (от 5′-конца тРНК)",
                                onChange = { store.dispatch(ProteinContract.Intent.SetTriplet(it)) },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done,
                                ),
                                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                                isError = problem?.field == 2,
                            )
                            // HAIRPIN takes the start as text, not a number, so it uses a text
                            // keyboard with autocorrect turned off.
                            ProteinTask.HAIRPIN -> LabeledNumberField(
                                value = input.start,
                                label = "Рамка начинается с кодона аминокислоты",
                                onChange = { store.dispatch(ProteinContract.Intent.SetStart(it)) },
                                keyboardOptions = KeyboardOptions(
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Text,
                                    imeAction = ImeAction.Done,
                                ),
                                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                                isError = problem?.field == 2,
                            )
                        }
                        // The hint passes through symbols, so "5′" keeps its prime and the hyphens
                        // in it stay glued.
                        Text(
                            symbols(
                                font,
                                "Роль — какую цепь вы ввели; вторую цепь ДНК инструмент достроит сам. " +
                                    "Можно латиницей (ATG), а цепь с метками 5′ и 3′ сама выберет " +
                                    "направление.",
                            ),
                            color = PriveraTheme.colors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Only the Problem and Done results draw anything here; any other result leaves
                // the area below the input card empty.
                when (val result = state.result) {
                    is ProteinResult.Problem -> ToolMessage(
                        result.message,
                        if (result.field == 0) scheme.onSurfaceVariant else PriveraTheme.colors.attention,
                    )
                    is ProteinResult.Done -> {
                        val layout = result.layout
                        val step = state.step
                        // A null step means show everything. Otherwise only blocks whose step is
                        // at most the current one stay. For example, with step 2, blocks tagged 0,
                        // 1 and 2 remain and blocks tagged 3 are dropped.
                        val blocks = layout.blocks.filter { step == null || it.step <= step }
                        // Skips the card entirely when the current step comes before the first
                        // block, so no empty frame is drawn.
                        if (blocks.isNotEmpty()) {
                            CardGroup {
                                blocks.forEachIndexed { i, block ->
                                    // разделитель между соседними шагами
                                    if (i > 0 && block.step != blocks[i - 1].step) {
                                        GroupDivider(Modifier.padding(horizontal = spacing.l))
                                    }
                                    // The flag is true only for the blocks of the current step,
                                    // and only while stepping. In show-all mode no block is
                                    // singled out.
                                    ProteinBlockView(block, step != null && block.step == step, font)
                                }
                            }
                        }
                        // The answer appears in show-all mode or at the final step. With four
                        // captions, it shows once step equals 4 and stays hidden at steps 0
                        // through 3.
                        if (step == null || step == layout.captions.size) {
                            AnswerCard {
                                Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                                    layout.answer.forEach { line ->
                                        Text(
                                            symbols(font, line),
                                            color = scheme.onSurface,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                            }
                        }
                        // Every step button goes through look, so the keyboard closes before the
                        // step changes. The label lambda formats each caption with symbols, as the
                        // blocks and answer are formatted.
                        StepControls(
                            captions = layout.captions,
                            step = step,
                            onStart = { look(focus, store, ProteinContract.Intent.StartSteps) },
                            onBack = { look(focus, store, ProteinContract.Intent.Back) },
                            onNext = { look(focus, store, ProteinContract.Intent.Next) },
                            onShowAll = { look(focus, store, ProteinContract.Intent.ShowAll) },
                            label = { symbols(font, it) },
                        )
                    }
                }
            }
        }
    }
}

/** Поле ввода цепи: моноширинный шрифт, метки концов 5′/3′ по обе стороны ввода
 *  в зависимости от направления записи. */
@Composable
private fun ChainField(
    value: String,
    direction: Direction,
    isError: Boolean,
    onChange: (String) -> Unit,
    onDone: () -> Unit,
) {
    // The direction sets which end label sits on which side: FORWARD gives 5′- before the text and
    // -3′ after it, while any other direction gives 3′- and -5′.
    val forward = direction == Direction.FORWARD
    // The gap between label and field is the sum of two spacing tokens, not a single token.
    Column(verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs + PriveraTheme.spacing.xxs)) {
        Text(
            "Цепь ДНК или РНК",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
        // The end labels are prefix and suffix, not part of value, so the store only ever receives
        // the bases the user typed. NucleotideTransformation changes only how the text is
        // displayed.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = PriveraTheme.text.mono,
            prefix = { Text(if (forward) "5′-" else "3′-", color = PriveraTheme.colors.muted, style = PriveraTheme.text.mono) },
            suffix = { Text(if (forward) "-3′" else "-5′", color = PriveraTheme.colors.muted, style = PriveraTheme.text.mono) },
            isError = isError,
            visualTransformation = NucleotideTransformation,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters, // нуклеотиды вводятся заглавными
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
            colors = toolFieldColors(),
        )
    }
}

/** Запрещает перенос строки у дефисов (U+2060, word joiner, по обе стороны)
 *  и перед тире « – » (неразрывный пробел). */
fun glued(text: String): String =
    text.replace("-", "\u2060-\u2060").replace(" \u2013 ", "\u00a0\u2013 ")

/**
 * Glues hyphens and dashes first, then passes the text to withSymbols with the logic font and the
 * four characters prime, double prime, union and arrow. For example, "5′-ATG" becomes "5′", word
 * joiner, "-", word joiner, "ATG" before withSymbols sees it.
 */
private fun symbols(font: FontFamily, text: String): AnnotatedString =
    withSymbols(AnnotatedString(glued(text)), font, "′″∪→")

/**
 * Clearing focus comes before dispatch, so a tab, chip or step tap closes the keyboard and ends
 * editing before the new state arrives. Field edits call dispatch directly to keep focus while
 * typing.
 */
private fun look(focus: FocusManager, store: ProteinStore, intent: ProteinContract.Intent) {
    focus.clearFocus()
    store.dispatch(intent)
}
