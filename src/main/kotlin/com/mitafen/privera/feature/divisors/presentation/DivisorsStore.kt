/*
 * Turns each intent into a new State through update. Editing a number recomputes the result and
 * drops back to the full view, while the stepping intents only move step.
 */
package com.mitafen.privera.feature.divisors.presentation

import com.mitafen.privera.core.divisors.DivisorsCalculator
import com.mitafen.privera.core.divisors.DivisorsResult
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.feature.divisors.presentation.DivisorsContract.Intent
import com.mitafen.privera.feature.divisors.presentation.DivisorsContract.SideEffect
import com.mitafen.privera.feature.divisors.presentation.DivisorsContract.State

class DivisorsStore : Store<State, Intent, SideEffect>(State()) {

    override fun dispatch(intent: Intent) {
        when (intent) {
            is Intent.SetNumber -> update { state ->
                val numbers = state.numbers.toMutableList()
                // Only the first seven digits are kept: "12a-345" becomes "12345", and "123456789"
                // becomes "1234567".
                numbers[intent.index] = clean(intent.value)
                state.copy(
                    numbers = numbers,
                    result = DivisorsCalculator.compute(numbers),
                    step = null,
                )
            }
            // Stepping starts only when the result is Done; otherwise the state is returned
            // unchanged.
            Intent.StartSteps -> update { state ->
                if (state.result is DivisorsResult.Done) state.copy(step = 1) else state
            }
            Intent.Next -> update { state ->
                val max = (state.result as? DivisorsResult.Done)?.layout?.captions?.size
                    ?: return@update state
                // step is capped at the caption count, so with 4 captions step 4 stays 4; a null
                // step stays null.
                state.copy(step = state.step?.let { minOf(it + 1, max) })
            }
            // Back stops at 1 and, like Next, leaves a null step null.
            Intent.Back -> update { state ->
                state.copy(step = state.step?.let { maxOf(it - 1, 1) })
            }
            // ShowAll returns to the full solution regardless of the current step.
            Intent.ShowAll -> update { state -> state.copy(step = null) }
        }
    }

    /** Лише цифри, не більше 7 знаків. */
    private fun clean(value: String): String = value.filter { it in '0'..'9' }.take(7)
}
