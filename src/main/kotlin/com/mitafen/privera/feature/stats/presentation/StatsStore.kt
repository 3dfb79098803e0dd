/*
 * Holds the statistics screen state and turns each intent into a new state. Mode, spread and text
 * edits go through recompute, which reruns StatsSolver and clears the step walk-through. Text is
 * filtered to allowed characters and stored per mode, and it recomputes only when the filtered
 * input actually changed. Steps move through the captions of a finished result, from 1 up to the
 * caption count, while null shows them all.
 */
package com.mitafen.privera.feature.stats.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.stats.StatsInput
import com.mitafen.privera.core.stats.StatsMode
import com.mitafen.privera.core.stats.StatsResult
import com.mitafen.privera.core.stats.StatsSolver
import com.mitafen.privera.feature.stats.presentation.StatsContract.Intent
import com.mitafen.privera.feature.stats.presentation.StatsContract.SideEffect
import com.mitafen.privera.feature.stats.presentation.StatsContract.State

class StatsStore : Store<State, Intent, SideEffect>(State()) {

    override fun dispatch(intent: Intent) {
        when (intent) {
            is Intent.Open -> {
                // Only the first Open is applied; later ones are ignored, even with another mode
                // or spread.
                if (opened) return
                opened = true
                // An unknown mode name keeps the current mode, but the spread is still taken from
                // the intent.
                val mode = StatsMode.entries.find { it.name == intent.mode } ?: state.value.mode
                recompute { copy(mode = mode, spread = intent.spread) }
            }

            is Intent.SetMode -> {
                if (intent.mode != state.value.mode) {
                    recompute { copy(mode = intent.mode) }
                }
            }

            is Intent.SetSpread -> {
                if (intent.spread != state.value.spread) {
                    recompute { copy(spread = intent.spread) }
                }
            }

            is Intent.SetNumbers ->
                edit { copy(numbers = clean(intent.value, LIST, MAX_LIST)) }

            is Intent.SetCounts ->
                edit { copy(counts = clean(intent.value, LIST, MAX_LIST)) }

            is Intent.SetMean ->
                edit { copy(mean = clean(intent.value, NUMBER, MAX_NUMBER)) }

            is Intent.SetTotal ->
                edit { copy(total = clean(intent.value, DIGITS, 3)) }

            // Stepping starts only when a Done result exists; otherwise the state is returned
            // unchanged.
            Intent.StartSteps -> update {
                if (it.result is StatsResult.Done) it.copy(step = 1) else it
            }

            Intent.Next -> update {
                // Without a Done result, Next leaves the state as it is.
                val captions = (it.result as? StatsResult.Done)?.layout?.captions ?: return@update it
                // With 4 captions, step 3 becomes 4 and step 4 stays 4; a null step stays null.
                it.copy(step = it.step?.let { step -> minOf(step + 1, captions.size) })
            }

            // Back stops at 1, so step 1 stays 1 and a null step stays null.
            Intent.Back -> update { it.copy(step = it.step?.let { step -> maxOf(step - 1, 1) }) }
            Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    /**
     * Set by the first Open and never reset.
     */
    private var opened = false

    /** The typed text is stored per mode, under the current one. */
    private fun edit(change: StatsInput.() -> StatsInput) {
        val current = state.value
        val next = current.input.change()
        // Typing only rejected characters leaves the input equal, so no recompute runs and the
        // step position survives.
        if (next != current.input) recompute { copy(inputs = inputs + (mode to next)) }
    }

    private fun recompute(change: State.() -> State) = update {
        val next = it.change()
        // Every recompute sets step to null, so any real change ends the walk-through.
        next.copy(result = StatsSolver.solve(next.mode, next.input, next.spread), step = null)
    }

    /** Trims to the characters of [allowed], at most [max], keeping the typed order. */
    private fun clean(value: String, allowed: Set<Char>, max: Int): String =
        value.filter { it in allowed }.take(max)

    companion object {

        private const val MAX_LIST = 1200
        private const val MAX_NUMBER = 16

        private val DIGITS = ('0'..'9').toSet()
        // Both the ASCII hyphen and the Unicode minus sign are accepted.
        private val NUMBER = DIGITS + setOf(',', '.', '-', '−')
        private val LIST = NUMBER + setOf(' ', ';', '\n')
    }
}
