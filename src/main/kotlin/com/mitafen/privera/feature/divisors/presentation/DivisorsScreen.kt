/*
 * Renders the divisors tool screen from the store's state. It draws one number field per label,
 * then a hint, then the result. Typing and step buttons each become an intent dispatched to the
 * store, and the screen holds no state of its own. A Problem result shows only its message. A Done
 * result shows its blocks, an answer card once the steps are finished, and the step controls.
 */
package com.mitafen.privera.feature.divisors.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.divisors.DivisorsResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.feature.mathtool.LabeledNumberField
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily

/**
 * Each label's index is also the index into state.numbers and the slot passed to SetNumber, so
 * state.numbers must hold at least three entries.
 */
private val LABELS = listOf("Число", "Второе", "Третье")

@Composable
fun DivisorsScreen(store: DivisorsStore, navController: NavController) {
    // Collecting with lifecycle awareness pauses updates while the screen is below the started
    // state; each new state recomposes the screen.
    val state by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val mono = monoFamily()

    // Step buttons go through look, so focus is cleared and the soft keyboard closes before the
    // intent is dispatched; typing dispatches directly and keeps focus.
    fun look(intent: DivisorsContract.Intent) {
        focus.clearFocus()
        store.dispatch(intent)
    }

    MathToolScaffold(title = "НОД и НОК", navController = navController) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            LABELS.forEachIndexed { i, label ->
                val last = i == LABELS.lastIndex
                LabeledNumberField(
                    value = state.numbers[i],
                    label = label,
                    onValueChange = { store.dispatch(DivisorsContract.Intent.SetNumber(i, it)) },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = if (last) ImeAction.Done else ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                    textStyle = PriveraTheme.text.mono,
                )
            }
        }
        ToolHint(
            "Одно число — разложение на множители и все делители, " +
                "два или три — НОД и НОК.",
        )

        // If the result matches neither branch, nothing is drawn below the hint.
        when (val result = state.result) {
            is DivisorsResult.Problem -> ToolMessage(result.message)
            is DivisorsResult.Done -> {
                val layout = result.layout
                DivisorsBlocks(layout, state.step)

                // The answer shows when steps are off or the last step is reached.
                val finished = state.step == null || state.step == layout.captions.size
                if (finished) {
                    AnswerCard {
                        Text(
                            text = layout.answer.annotated().mathText(mono),
                            style = PriveraTheme.text.formulaLarge,
                        )
                    }
                }

                // The controls stay visible while the answer card shows, so steps can still be
                // moved back or restarted.
                StepControls(
                    captions = layout.captions,
                    shown = state.step,
                    onSbs = { look(DivisorsContract.Intent.StartSteps) },
                    onBack = { look(DivisorsContract.Intent.Back) },
                    onNext = { look(DivisorsContract.Intent.Next) },
                    onAll = { look(DivisorsContract.Intent.ShowAll) },
                )
            }
        }
    }
}
