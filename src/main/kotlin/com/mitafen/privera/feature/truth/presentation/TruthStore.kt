/*
 * Holds the truth-table screen state and updates it per intent. Each expression edit rebuilds the
 * table and leaves step mode, while the stepping intents move a 1-based step bounded by the
 * table's caption count; a null step means the whole table is shown.
 */
package com.mitafen.privera.feature.truth.presentation

import com.mitafen.privera.core.logic.TruthResult
import com.mitafen.privera.core.logic.TruthTableBuilder
import com.mitafen.privera.core.mvi.Store

class TruthStore : Store<TruthContract.State, TruthContract.Intent, TruthContract.SideEffect>(
    TruthContract.State()
) {
    override fun dispatch(intent: TruthContract.Intent) {
        when (intent) {
            is TruthContract.Intent.SetExpression -> update { state ->
                val next = intent.value.take(MAX_LENGTH)
                // Step resets to null because the new table may have fewer captions than the old
                // step.
                state.copy(
                    expression = next,
                    result = TruthTableBuilder.build(next),
                    step = null,
                )
            }
            TruthContract.Intent.StartSteps -> update { state ->
                if (state.result is TruthResult.Done) state.copy(step = 1) else state
            }
            TruthContract.Intent.Next -> update { state ->
                val table = (state.result as? TruthResult.Done)?.table ?: return@update state
                // Without captions there is nothing to step through, so the state stays unchanged.
                val total = table.captions?.size ?: return@update state
                // Clamps at total, e.g. step 3 of 3 stays 3; a null step stays null.
                state.copy(step = state.step?.let { minOf(it + 1, total) })
            }
            // Never goes below 1; a null step stays null.
            TruthContract.Intent.Back -> update { state ->
                state.copy(step = state.step?.let { maxOf(it - 1, 1) })
            }
            TruthContract.Intent.ShowAll -> update { state -> state.copy(step = null) }
        }
    }

    private companion object {
        /// Truth-table input cap.
        const val MAX_LENGTH = 120
    }
}
