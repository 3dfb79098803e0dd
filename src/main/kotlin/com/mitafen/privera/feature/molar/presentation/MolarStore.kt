/*
 * Holds the molar calculator screen state. Changing the formula or the mass table recomputes the
 * result and resets the walkthrough. Step intents only move the step index, and only within the
 * caption count of a Done result.
 */
package com.mitafen.privera.feature.molar.presentation

import com.mitafen.privera.core.chem.MolarCalculator
import com.mitafen.privera.core.chem.MolarResult
import com.mitafen.privera.core.mvi.Store

class MolarStore : Store<
        MolarContract.State,
        MolarContract.Intent,
        MolarContract.SideEffect,
        >(MolarContract.State()) {

    override fun dispatch(intent: MolarContract.Intent) {
        when (intent) {
            is MolarContract.Intent.SetFormula -> recompute { it.copy(formula = intent.value.take(FORMULA_MAX)) }
            is MolarContract.Intent.SetTable -> recompute { it.copy(table = intent.table) }
            MolarContract.Intent.StartSteps -> update { state ->
                if (state.result is MolarResult.Done) state.copy(step = 1) else state
            }
            // Nothing changes unless the result is Done. With 3 captions, step 3 stays at 3, and a
            // null step stays null.
            MolarContract.Intent.Next -> update { state ->
                val last = (state.result as? MolarResult.Done)?.layout?.captions?.size ?: return@update state
                state.copy(step = state.step?.let { (it + 1).coerceAtMost(last) })
            }
            // Back stops at step 1. The full view (null) is left unchanged.
            MolarContract.Intent.Back -> update { state ->
                state.copy(step = state.step?.let { (it - 1).coerceAtLeast(1) })
            }
            MolarContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    // Пересчитывает результат после изменения ввода; пошаговый разбор при этом сбрасывается.
    private fun recompute(change: (MolarContract.State) -> MolarContract.State) = update { state ->
        val next = change(state)
        // The step is cleared because the old index may exceed the new caption count.
        next.copy(result = MolarCalculator.compute(next.formula, next.table), step = null)
    }

    private companion object {
        /**
         * Longer input is cut to this length, not rejected.
         */
        private const val FORMULA_MAX = 60
    }
}
