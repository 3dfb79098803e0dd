/*
 * Folds each intent into a new State through the base Store's update, with no side effects. Only a
 * changed inequality reruns IntervalSolver, and doing so resets stepping. Steps are bounded by the
 * caption count of a Done result, and a null step means everything is shown.
 */
package com.mitafen.privera.feature.intervals.presentation

import com.mitafen.privera.core.calculus.AnalysisResult
import com.mitafen.privera.core.intervals.IntervalSolver
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.feature.intervals.presentation.IntervalsContract.Intent
import com.mitafen.privera.feature.intervals.presentation.IntervalsContract.SideEffect
import com.mitafen.privera.feature.intervals.presentation.IntervalsContract.State

/**
 * Store лабораторії «Інтервали» поверх [Store]: намір редукується
 * у стан (з перерахунком солвера на кожну зміну нерівності), ефектів немає.
 */
internal class IntervalsStore : Store<State, Intent, SideEffect>(State()) {

    override fun dispatch(intent: Intent) = update { state ->
        when (intent) {
            is Intent.SetInequality -> {
                // Truncation happens before the comparison, so an 85-character paste becomes 80
                // characters, and identical text skips re-solving.
                val next = intent.value.take(MAX_INEQUALITY)
                if (next == state.inequality) {
                    state
                } else {
                    state.copy(
                        inequality = next,
                        result = IntervalSolver.solve(next),
                        step = null,
                    )
                }
            }
            // Stepping starts at 1 only for a Done result; any other result leaves the state
            // unchanged.
            Intent.StartSteps -> state.takeIf { it.result is AnalysisResult.Done }
                ?.copy(step = 1) ?: state
            Intent.Next -> {
                // Without a Done layout, Next returns the state untouched. With 3 captions, step 3
                // stays 3, and a null step stays null.
                val total = (state.result as? AnalysisResult.Done)
                    ?.layout?.captions?.size ?: return@update state
                state.copy(step = state.step?.plus(1)?.coerceAtMost(total))
            }
            // Back never goes below 1, and a null step stays null.
            Intent.Back -> state.copy(step = state.step?.minus(1)?.coerceAtLeast(1))
            Intent.ShowAll -> state.copy(step = null)
        }
    }

    companion object {
        /** Найбільша довжина нерівності в символах. */
        const val MAX_INEQUALITY = 80
    }
}
