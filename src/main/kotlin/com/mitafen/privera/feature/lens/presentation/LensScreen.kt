/*
 * Draws the lens calculator from the state held by LensStore and turns every user action into a
 * LensContract intent sent back to the store. Each new state is collected in a lifecycle-aware way
 * and recomposes the whole screen. Tab picks, diagram-free step buttons and similar taps go
 * through look(), which closes the keyboard first, while typing in a number field dispatches
 * straight away. A Problem result marks one of the three fields and shows its message, while a
 * Done result shows the diagram, the derivation lines up to the current step, the answer and the
 * step controls.
 */
package com.mitafen.privera.feature.lens.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.SubjectAccent
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.lens.FocusMode
import com.mitafen.privera.core.lens.LensKind
import com.mitafen.privera.core.lens.LensResult
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.feature.mathtool.LabeledNumberField
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily

/**
 * Экран линзы: тип линзы, режим фокуса, три числовых поля, чертёж
 * и пошаговое решение.
 */
@Composable
fun LensScreen(
    store: LensStore,
    navController: NavController,
) {
    val colors = PriveraTheme.colors
    val spacing = PriveraTheme.spacing
    val colorScheme = MaterialTheme.colorScheme
    val monoFamily = monoFamily()
    // The screen reads only from this state and never keeps its own copy, so every field value and
    // result comes from the store on each recomposition.
    val state by store.state.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    val input = state.input

    // Clearing focus before dispatching dismisses the keyboard when the user picks a tab or moves
    // through the steps. The number fields call store.dispatch directly instead, so editing them
    // does not drop focus after each keystroke.
    fun look(intent: LensContract.Intent) {
        focusManager.clearFocus()
        store.dispatch(intent)
    }

    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Линза",
                caption = "Инструмент",
                accent = colors.physics.content,
                navigationIcon = { BackButton { navController.popBackStack() } },
            )
        },
        containerColor = colorScheme.background,
    ) { innerPadding ->
        SubjectAccent(colors.physics) {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .consumeWindowInsets(innerPadding)
                        .imePadding()
                        // Тап мимо полей снимает фокус.
                        .pointerInput(Unit) { detectTapGestures { focusManager.clearFocus() } }
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = spacing.gutter)
                        .padding(top = spacing.xl, bottom = spacing.section),
                verticalArrangement = Arrangement.spacedBy(spacing.l),
            ) {
                // The tab index is taken as a LensKind ordinal in both directions, so the options
                // list must follow entries order. For example, tapping the second tab sends
                // SetKind(LensKind.entries[1]).
                SegmentedTabs(
                    options = LensKind.entries.map { it.title },
                    selected = input.kind.ordinal,
                    onSelect = { index -> look(LensContract.Intent.SetKind(LensKind.entries[index])) },
                )
                // This is null for a Done result or any other kind, and then none of the error
                // comparisons below match, so no field is highlighted.
                val problem = state.result as? LensResult.Problem
                // The fields share a decimal keypad with a Next action that moves to the following
                // field. The height field, which comes last, copies this with Done instead.
                val numberKeys =
                    KeyboardOptions(
                        autoCorrect = false,
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next,
                    )

                CardGroup {
                    Column(
                        modifier = Modifier.padding(spacing.l),
                        verticalArrangement = Arrangement.spacedBy(spacing.m),
                    ) {
                        SegmentedTabs(
                            options = FocusMode.entries.map { it.title },
                            selected = input.mode.ordinal,
                            onSelect = { index -> look(LensContract.Intent.SetMode(FocusMode.entries[index])) },
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                            // The label follows the selected focus mode's title, but the value
                            // always goes into input.focus whichever mode is active.
                            LabeledNumberField(
                                value = input.focus,
                                label = input.mode.title,
                                onChange = { store.dispatch(LensContract.Intent.SetFocus(it)) },
                                keyboardOptions = numberKeys,
                                modifier = Modifier.weight(1f),
                                error = problem?.field == 1,
                            )
                            LabeledNumberField(
                                value = input.distance,
                                label = "d, см",
                                onChange = { store.dispatch(LensContract.Intent.SetDistance(it)) },
                                keyboardOptions = numberKeys,
                                modifier = Modifier.weight(1f),
                                error = problem?.field == 2,
                            )
                            // Field number 3 in a Problem refers to this field, matching 1 for
                            // focus and 2 for distance above.
                            LabeledNumberField(
                                value = input.height,
                                label = "h, см",
                                onChange = { store.dispatch(LensContract.Intent.SetHeight(it)) },
                                keyboardOptions = numberKeys.copy(imeAction = ImeAction.Done),
                                modifier = Modifier.weight(1f),
                                error = problem?.field == 3,
                            )
                        }
                        ToolHint(
                            "d — расстояние от предмета до линзы, h — высота предмета, её можно не писать. " +
                                "Предмет на чертеже тянется пальцем.",
                        )
                    }
                }

                // Only Problem and Done produce output here. Any other result leaves nothing below
                // the input card.
                when (val result = state.result) {
                    is LensResult.Problem ->
                        ToolMessage(
                            text = result.message,
                            color =
                                if (result.field == 0) {
                                    colorScheme.onSurfaceVariant
                                } else {
                                    PriveraTheme.colors.attention
                                },
                        )
                    is LensResult.Done -> {
                        val layout = result.layout
                        // A null step means the full solution is shown at once, while a number
                        // means step-by-step mode is active and stopped at that step.
                        val step = state.step
                        CardGroup {
                            Column(modifier = Modifier.padding(spacing.m)) {
                                // Dragging the object on the diagram dispatches Drag directly, so
                                // it does not clear focus the way look() does.
                                LensDiagram(layout.scene, step, { store.dispatch(LensContract.Intent.Drag(it)) })
                                if (layout.scene.imageOutside) {
                                    ToolHint(
                                        "Изображение дальше края чертежа: лучи пересекаются за его правой границей.",
                                    )
                                }
                            }
                        }

                        // Lines are tagged with the step that reveals them. With step = 2, lines
                        // tagged 0, 1 and 2 stay visible and later ones are hidden, while a null
                        // step keeps every line.
                        val visibleLines =
                            layout.lines.filter { line -> step == null || line.step <= step }
                        if (visibleLines.isNotEmpty()) {
                            CardGroup {
                                visibleLines.forEachIndexed { index, line ->
                                    if (index > 0 && line.step != visibleLines[index - 1].step) {
                                        GroupDivider(modifier = Modifier.padding(horizontal = spacing.l))
                                    }
                                    Text(
                                        text = annotated(line.pieces).mathText(monoFamily),
                                        style = PriveraTheme.text.formula,
                                        color =
                                            if (step != null && line.step == step) {
                                                colors.physics.content
                                            } else {
                                                colorScheme.onSurface
                                            },
                                        modifier = Modifier.padding(horizontal = spacing.l, vertical = 6.dp),
                                    )
                                }
                            }
                        }

                        // The answer appears only when the whole derivation is visible, that is
                        // with no step chosen or once step equals captions.size. With four
                        // captions, it shows up at step 4.
                        if (step == null || step == layout.captions.size) {
                            AnswerCard {
                                Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                                    layout.answer.forEach { line ->
                                        Text(
                                            text = annotated(listOf(Piece.Plain(line))).mathText(monoFamily),
                                            style = PriveraTheme.text.formula,
                                            color = colorScheme.onSurface,
                                        )
                                    }
                                }
                            }
                        }

                        // The controls get the captions and the current step, and every button
                        // goes through look(), so stepping also dismisses the keyboard.
                        StepControls(
                            captions = layout.captions,
                            step = step,
                            onStart = { look(LensContract.Intent.StartSteps) },
                            onBack = { look(LensContract.Intent.Back) },
                            onNext = { look(LensContract.Intent.Next) },
                            onShowAll = { look(LensContract.Intent.ShowAll) },
                        )
                    }
                }
            }
        }
    }
}
