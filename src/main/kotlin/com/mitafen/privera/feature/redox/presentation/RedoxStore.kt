/*
 * Drives the redox screen. Each intent maps state to state through update, recomputing the balance
 * on every equation edit and tracking an optional step, where null shows everything.
 */
package com.mitafen.privera.feature.redox.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.redox.ElectronBalance
import com.mitafen.privera.core.redox.RedoxResult

class RedoxStore : Store<RedoxContract.State, RedoxContract.Intent, RedoxContract.SideEffect>(
    RedoxContract.State(),
) {
    override fun dispatch(intent: RedoxContract.Intent) {
        when (intent) {
            is RedoxContract.Intent.SetEquation -> update { s ->
                val eq = intent.value.take(120)
                // Input is capped at 120 chars, and any edit resets stepping.
                s.copy(equation = eq, result = ElectronBalance.compute(eq), step = null)
            }
            RedoxContract.Intent.StartSteps -> update { s ->
                if (s.result is RedoxResult.Done) s.copy(step = 1) else s
            }
            RedoxContract.Intent.Next -> update { s ->
                val done = s.result as? RedoxResult.Done
                val captions = done?.layout?.captions
                // A null step stays null; otherwise the step is clamped to the caption count, so
                // with 3 captions, Next at step 3 stays at 3.
                if (captions == null) s
                else s.copy(step = s.step?.let { minOf(it + 1, captions.size) })
            }
            // The step cannot drop below 1, and only ShowAll clears it.
            RedoxContract.Intent.Back -> update { s ->
                s.copy(step = s.step?.let { maxOf(it - 1, 1) })
            }
            RedoxContract.Intent.ShowAll -> update { s -> s.copy(step = null) }
        }
    }
}
