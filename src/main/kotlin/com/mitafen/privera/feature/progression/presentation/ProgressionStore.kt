package com.mitafen.privera.feature.progression.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.progression.ProgressionInput
import com.mitafen.privera.core.progression.ProgressionMode
import com.mitafen.privera.core.progression.ProgressionResult
import com.mitafen.privera.core.progression.ProgressionSolver
import kotlin.math.max
import kotlin.math.min

// Reducer for the progression screen. Results come from ProgressionSolver; each sheet
// keeps its own input in the state, and Next/Back/ShowAll step through the current result.
class ProgressionStore :
    Store<ProgressionContract.State, ProgressionContract.Intent, ProgressionContract.SideEffect>(
        ProgressionContract.State(),
    ) {

    // Open is applied only once, so a repeated dispatch does not reset the current mode.
    private var opened = false

    override fun dispatch(intent: ProgressionContract.Intent) {
        when (intent) {
            is ProgressionContract.Intent.Open -> {
                if (opened) return
                opened = true
                // An unknown mode name is ignored, but Open still counts as applied.
                ProgressionMode.entries.firstOrNull { it.name == intent.mode }
                    ?.let { mode -> recompute { it.copy(mode = mode) } }
            }

            is ProgressionContract.Intent.SetMode -> {
                // Reselecting the current mode skips the recompute so the step view survives.
                if (intent.mode != state.value.mode) recompute { it.copy(mode = intent.mode) }
            }

            is ProgressionContract.Intent.SetKind -> {
                if (intent.kind != state.value.kind) recompute { it.copy(kind = intent.kind) }
            }

            is ProgressionContract.Intent.SetFirst -> edit { it.copy(first = number(intent.value)) }
            is ProgressionContract.Intent.SetStep -> edit { it.copy(step = number(intent.value)) }
            is ProgressionContract.Intent.SetN -> edit { it.copy(n = digits(intent.value)) }
            is ProgressionContract.Intent.SetLast -> edit { it.copy(last = number(intent.value)) }
            is ProgressionContract.Intent.SetSum -> edit { it.copy(sum = number(intent.value)) }
            is ProgressionContract.Intent.SetIndex -> edit { it.copy(index = digits(intent.value)) }
            is ProgressionContract.Intent.SetMember -> edit { it.copy(member = number(intent.value)) }
            // Step-by-step view starts only for a solved result; otherwise the state is unchanged.
            ProgressionContract.Intent.StartSteps -> update { state ->
                if (state.result is ProgressionResult.Done) state.copy(step = 1) else state
            }
            ProgressionContract.Intent.Next -> update { state ->
                val captions = (state.result as? ProgressionResult.Done)?.layout?.captions
                if (captions == null) {
                    state
                } else {
                    // Next does nothing while step is null, and it stops at the last caption: with
                    // 3 captions, step 3 stays 3.
                    state.copy(step = state.step?.let { min(it + 1, captions.size) })
                }
            }

            // Back stops at the first caption and leaves a null step alone, so the full view is
            // kept.
            ProgressionContract.Intent.Back -> update { state ->
                state.copy(step = state.step?.let { max(it - 1, 1) })
            }

            ProgressionContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    // Applies a change to the current sheet's input and recomputes only if the input changed.
    private fun edit(change: (ProgressionInput) -> ProgressionInput) {
        val sheet = state.value
        val input = change(sheet.input)
        // Return early when filtering leaves the input the same, such as after typing a rejected
        // character, so the step view is not reset.
        if (input == sheet.input) return
        // Only the current sheet's entry is replaced; the other sheets keep their input.
        recompute { it.copy(inputs = it.inputs + (it.sheet to input)) }
    }

    // Applies the change, solves the resulting input again and resets the step view.
    private fun recompute(change: (ProgressionContract.State) -> ProgressionContract.State) =
        update { state ->
            val next = change(state)
            // Every recompute clears the step, because the old step may exceed the new result's
            // caption count.
            next.copy(
                result = ProgressionSolver.solve(next.mode, next.input),
                step = null,
            )
        }

    // Keeps only characters allowed in a number, capped at MAX_LENGTH.
    private fun number(value: String) =
        value.filter { it in NUMBER }.take(MAX_LENGTH)

    // Keeps only decimal digits, capped at MAX_DIGITS.
    private fun digits(value: String) =
        value.filter { it in DIGITS }.take(MAX_DIGITS)

    companion object {
        private const val MAX_LENGTH = 24
        private const val MAX_DIGITS = 5
        private val DIGITS = ('0'..'9').toSet()
        // Characters are filtered before the length cap, so the cap counts only kept characters.
        private val NUMBER = DIGITS + setOf(',', '.', '-', '−', '/', ' ', ' ')
    }
}
