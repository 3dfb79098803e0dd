/*
 * Turns user intents for the Fano screen into new immutable states. Text edits are trimmed or
 * filtered, then passed to edit, which files the input under the current mode and calls recompute.
 * Mode changes call recompute directly. recompute reruns FanoSolver and always clears the step, so
 * any change ends step-by-step viewing. Step intents move a 1-based step within the caption count
 * of a Done result, and a null step means all captions are shown.
 */
package com.mitafen.privera.feature.fano.presentation

import com.mitafen.privera.core.fano.FanoInput
import com.mitafen.privera.core.fano.FanoMode
import com.mitafen.privera.core.fano.FanoResult
import com.mitafen.privera.core.fano.FanoSolver
import com.mitafen.privera.core.mvi.Store

class FanoStore : Store<FanoContract.State, FanoContract.Intent, FanoContract.SideEffect>(FanoContract.State()) {

    /**
     * Makes Open take effect only once per store, so a repeated Open cannot override a mode chosen
     * since.
     */
    private var opened = false

    companion object {
        const val MAX_LENGTH = 200
        private const val MAX_CHAIN_LENGTH = 1100
        private val CHAIN = setOf('0', '1', ';', ',', ' ', '\n')
    }

    override fun dispatch(intent: FanoContract.Intent) {
        when (intent) {
            is FanoContract.Intent.Open -> {
                if (!opened) {
                    opened = true
                    // A name matching no FanoMode entry is ignored, leaving the default mode and
                    // result untouched.
                    FanoMode.entries.find { it.name == intent.mode }
                        ?.let { mode -> recompute { it.copy(mode = mode) } }
                }
            }
            is FanoContract.Intent.SetMode -> if (intent.mode != state.value.mode) {
                recompute { it.copy(mode = intent.mode) }
            }
            is FanoContract.Intent.SetCodes -> edit { it.copy(codes = intent.value.take(MAX_LENGTH)) }
            is FanoContract.Intent.SetCount ->
                edit { it.copy(count = intent.value.filter(Char::isDigit).take(2)) }
            is FanoContract.Intent.SetMaxLength ->
                edit { it.copy(maxLength = intent.value.filter(Char::isDigit).take(2)) }
            is FanoContract.Intent.SetWord -> edit { it.copy(word = intent.value.take(MAX_LENGTH)) }
            is FanoContract.Intent.SetChain ->
                edit { it.copy(chain = intent.value.filter { c -> c in CHAIN }.take(MAX_CHAIN_LENGTH)) }
            FanoContract.Intent.StartSteps ->
                update { if (it.result is FanoResult.Done) it.copy(step = 1) else it }
            FanoContract.Intent.Next -> update {
                val total = (it.result as? FanoResult.Done)?.layout?.captions?.size
                // Caps the step at the caption count, so step 3 of 3 stays 3. Without a Done
                // result the state is returned unchanged.
                if (total == null) it else it.copy(step = it.step?.let { s -> minOf(s + 1, total) })
            }
            // Floors the step at 1. A null step stays null, so Back does nothing while all
            // captions are shown.
            FanoContract.Intent.Back ->
                update { it.copy(step = it.step?.let { s -> maxOf(s - 1, 1) }) }
            FanoContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    /** Меняет поле текущего режима, запоминает его и пересчитывает решение. */
    private fun edit(change: (FanoInput) -> FanoInput) {
        val current = state.value
        val input = change(current.input)
        // Skips solving when the filtered value equals the stored input, such as after typing a
        // letter into the count.
        if (input == current.input) return
        recompute { it.copy(inputs = it.inputs + (it.mode to input)) }
    }

    /** Пересчитывает решение и сбрасывает пошаговый режим. */
    private fun recompute(change: (FanoContract.State) -> FanoContract.State) = update {
        val candidate = change(it)
        candidate.copy(result = FanoSolver.solve(candidate.mode, candidate.input), step = null)
    }
}
