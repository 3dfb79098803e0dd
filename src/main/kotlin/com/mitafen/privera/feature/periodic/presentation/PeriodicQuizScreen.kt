/*
 * Runs a find-the-element quiz from a single state stream that the store owns. The screen collects
 * the store's state and draws the table and a side panel from it. Every user action goes back to
 * the store as an intent (set form, tap, next, restart), so the screen holds no quiz state of its
 * own. Taps that report no element number are dropped before they reach the store. Once the quiz
 * is finished, the table stops marking answers and the panel shows the final score.
 */
package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.chem.ElementRiddle
import com.mitafen.privera.designsystem.components.SectionLabel

/**
 * Find-the-element quiz: tap the named cell on the live table.
 *
 * The live [PeriodicTableView] is the game: after a tap it marks the right
 * answer and, if the tap missed, the wrongly tapped cell.
 */
@Composable
fun PeriodicQuizScreen(
    store: PeriodicQuizStore,
    navController: NavController,
) {
    // Each new state the store emits recomposes the whole screen, and collection pauses while the
    // lifecycle is below its active state.
    val state by store.state.collectAsStateWithLifecycle()
    // This is null when there is no current riddle, so no cell gets the selected mark then.
    val target = state.riddle?.number

    // The constraints supply the available height, which decides whether the header is drawn in
    // its compact form.
    BoxWithConstraints {
        val compact = maxHeight < COMPACT_HEADER_BELOW
        Scaffold(
            topBar = { PeriodicHeader("Найди элемент", compact, onBack = { navController.popBackStack() }) },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            PeriodicFrame(
                chips = {
                    FormTabs(state.form) { f -> store.dispatch(PeriodicQuizContract.Intent.SetForm(f)) }
                },
                table = { showMass ->
                    val tapped = state.tapped
                    PeriodicTableView(
                        form = state.form,
                        highlight = Highlight.NORMAL,
                        selected = if (tapped != null && !state.finished) target else null,
                        wrong = if (tapped != null && !state.finished && tapped != target) {
                            // A cell is marked wrong only on a miss before the quiz ends. For
                            // example, target 8 and tap 7 marks 8 as selected and 7 as wrong. A
                            // tap on 8 leaves wrong null, so only the selected mark shows.
                            tapped
                        } else {
                            null
                        },
                        showMass = showMass,
                        onSelect = { n -> n?.let { store.dispatch(PeriodicQuizContract.Intent.Tap(it)) } },
                    )
                },
                panel = { mod ->
                    QuizPanel(
                        state = state,
                        onNext = { store.dispatch(PeriodicQuizContract.Intent.Next) },
                        onRestart = { store.dispatch(PeriodicQuizContract.Intent.Restart) },
                        onExit = { navController.popBackStack() },
                        modifier = mod,
                    )
                },
                modifier = Modifier.fillMaxSize().padding(padding),
            )
        }
    }
}

/** The prompt + feedback card. */
@Composable
private fun QuizPanel(
    state: PeriodicQuizContract.State,
    onNext: () -> Unit,
    onRestart: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier,
) {
    // Theme values are read once here and shared by both branches of the panel.
    val scheme = MaterialTheme.colorScheme
    val colors = PriveraTheme.colors
    val spacing = PriveraTheme.spacing
    PanelCard(modifier = modifier) {
                    // The finished branch replaces the prompt with the score and the restart and
                    // exit actions.
                    if (state.finished) {
                        SectionLabel("Итог", color = colors.chemistry.content)
                        // This reads as score out of total, e.g. 7 out of 10 riddles. The polite
                        // live region makes screen readers announce it when it appears.
                        Text(
                            "${state.score} из ${state.riddles.size}",
                            style = PriveraTheme.text.numeral,
                            color = scheme.onSurface,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                        // The two buttons wrap onto a second line when the panel is too narrow to
                        // hold both.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(spacing.s),
                            verticalArrangement = Arrangement.spacedBy(spacing.s),
                        ) {
                            Button(onClick = onRestart) { Text("Ещё раз") }
                            OutlinedButton(onClick = onExit) { Text("Выйти") }
                        }
                    } else {
                        // With no current riddle the lambda returns early, so the card stays empty
                        // instead of failing on a null riddle.
                        val riddle = state.riddle ?: return@PanelCard
                        // The index is zero-based, so index 2 of 10 riddles is shown as riddle 3
                        // of 10, followed by the current score.
                        SectionLabel(
                            "Загадка ${state.index + 1} из ${state.riddles.size} · верно ${state.score}",
                            color = colors.chemistry.content,
                        )
                        Text(
                            annotated(ElementRiddle.prompt(riddle)),
                            style = MaterialTheme.typography.titleMedium,
                            color = scheme.onSurface,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                        val tapped = state.tapped
                        // Feedback and the advance button appear only after a tap. Until then,
                        // only the prompt is shown.
                        if (tapped != null) {
                            // The correct flag is nullable, and only an explicit true gives
                            // success styling. Null and false both use the attention colours.
                            val ok = state.correct == true
                            Surface(
                                shape = MaterialTheme.shapes.medium,
                                color = if (ok) colors.successContainer else colors.attentionContainer,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                // The answer text is built from the riddle and the tapped number,
                                // so a miss can name the cell that was actually tapped.
                                Text(
                                    annotated(ElementRiddle.answer(riddle, tapped)),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (ok) colors.success else colors.attention,
                                    modifier = Modifier
                                        .padding(horizontal = spacing.l, vertical = spacing.m)
                                        .semantics { liveRegion = LiveRegionMode.Polite },
                                )
                            }
                            Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) {
                                // On the last riddle (index 9 of 10, so 9 + 1 equals 10) the label
                                // switches to the summary caption. Any earlier riddle shows the
                                // advance caption.
                                Text(if (state.index + 1 == state.riddles.size) "Итог" else "Дальше")
                            }
                        }
                    }
    }
}
