/*
 * Keeps the fractions screen state and turns each intent into a new state through update. Input
 * intents (open, tab, operator, cells, swap, task and the two percent fields) go through
 * recompute, which applies the change and then re-solves with solved, so the result tracks the
 * inputs and any step-through is reset. The step intents (StartSteps, Next, Back, ShowAll) only
 * move step within the current Done result's captions, without solving again. Open seeds the
 * inputs from a named mode once; any later Open is ignored.
 */
package com.mitafen.privera.feature.fractions.presentation

import com.mitafen.privera.core.fractions.FracResult
import com.mitafen.privera.core.fractions.FractionSolver
import com.mitafen.privera.core.fractions.Operand
import com.mitafen.privera.core.fractions.PercentSolver
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.feature.fractions.FractionsMode
import com.mitafen.privera.feature.fractions.PERCENT_EXAMPLE

/**
 * The reducer: applies [FractionsContract.Intent]s to the state; every input change
 * re-solves the result.
 */
class FractionsStore :
    Store<FractionsContract.State, FractionsContract.Intent, FractionsContract.SideEffect>(
        solved(FractionsContract.State()),
    ) {

    override fun dispatch(intent: FractionsContract.Intent) {
        when (intent) {
            is FractionsContract.Intent.Open -> {
                // opened is set to true in the same update that seeds the inputs, so a repeated
                // Open cannot overwrite the user's edits.
                if (state.value.opened) {
                    return
                }
                // The mode arrives as a name string. A name that matches no FractionsMode entry
                // gives null, which open treats as no change, though opened still becomes true.
                val mode = FractionsMode.entries.firstOrNull { it.name == intent.mode }
                recompute { open(it, mode).copy(opened = true) }
            }

            is FractionsContract.Intent.SetTab -> recompute { it.copy(tab = intent.tab) }
            is FractionsContract.Intent.SetOp -> recompute { it.copy(op = intent.op) }
            is FractionsContract.Intent.SetCell -> recompute {
                // Keeps only digit characters, up to CELL_LENGTH of them. For example, "12a345"
                // filters to "12345" and is cut to "1234". Signs and separators are dropped.
                val text = intent.text.filter { c -> c.isDigit() }.take(CELL_LENGTH)
                when (intent.slot) {
                    FractionsContract.Slot.A -> it.copy(
                        a = it.a.editOperand(intent, text),
                    )

                    FractionsContract.Slot.B -> it.copy(
                        b = it.b.editOperand(intent, text),
                    )

                    FractionsContract.Slot.SINGLE -> it.copy(single = it.single.editOperand(intent, text))
                }
            }

            // Exchanges the whole operands a and b, then re-solves.
            FractionsContract.Intent.Swap -> recompute {
                it.copy(a = it.b, b = it.a)
            }

            is FractionsContract.Intent.SetTask -> recompute { it.copy(task = intent.task) }
            is FractionsContract.Intent.SetFirst ->
                recompute { it.copy(first = intent.text.take(11)) }

            is FractionsContract.Intent.SetSecond ->
                recompute { it.copy(second = intent.text.take(11)) }

            // The step-through starts at 1 only when the last solve produced a Done result.
            // Otherwise the state is returned unchanged.
            FractionsContract.Intent.StartSteps ->
                update { current -> if (current.result is FracResult.Done) current.copy(step = 1) else current }

            FractionsContract.Intent.Next -> update { current ->
                val captions = (current.result as? FracResult.Done)?.layout?.captions
                // Next raises step but caps it at the caption count. For example, with 3 captions,
                // step 3 stays 3. It does nothing while step is null or the result has no
                // captions.
                current.step
                    ?.takeIf { captions != null }
                    ?.let { current.copy(step = minOf(it + 1, captions!!.size)) }
                    ?: current
            }

            // Back lowers step but never below 1. With step null it does nothing.
            FractionsContract.Intent.Back -> update { current ->
                current.step?.let { current.copy(step = maxOf(it - 1, 1)) } ?: current
            }

            // A null step is the full-answer view.
            FractionsContract.Intent.ShowAll -> update { current -> current.copy(step = null) }
        }
    }

    /** Applies [change] then re-solves the result and returns to the answer-only view. */
    private fun recompute(change: (FractionsContract.State) -> FractionsContract.State) {
        // Solving runs inside the same update as the change, so the new inputs and their result
        // are stored together.
        update { solved(change(it)) }
    }

    /** Replaces the addressed cell of this operand with [text]. */
    private fun Operand.editOperand(intent: FractionsContract.Intent.SetCell, text: String): Operand =
        when (intent.cell) {
            FractionsContract.Cell.WHOLE -> copy(whole = text)
            FractionsContract.Cell.NUM -> copy(num = text)
            FractionsContract.Cell.DEN -> copy(den = text)
        }

    companion object {
        /**
         * The maximum number of digits kept in one whole, numerator or denominator cell.
         */
        const val CELL_LENGTH = 4

        /** Solves [state] for its active problem and clears the step-through, keeping every input. */
        private fun solved(state: FractionsContract.State): FractionsContract.State =
            state.copy(
                result = when (state.tab) {
                    // The tab selects which inputs are solved. The inputs of the other tabs stay
                    // in the state and are not changed.
                    FractionsContract.Tab.OPS ->
                        FractionSolver.operate(state.a, state.b, state.op)

                    FractionsContract.Tab.REDUCE ->
                        FractionSolver.reduce(state.single)

                    FractionsContract.Tab.PERCENT ->
                        PercentSolver.solve(state.task, state.first, state.second)
                },
                step = null,
            )

        /** Seeds the problem for [mode]; an unknown mode leaves [state] unchanged. */
        private fun open(state: FractionsContract.State, mode: FractionsMode?): FractionsContract.State =
            when (mode) {
                // Reached for a mode name that matched no entry.
                null -> state

                // REDUCE seeds only the single operand, from the mode's a.
                FractionsMode.REDUCE ->
                    state.copy(tab = FractionsContract.Tab.REDUCE, single = mode.a)

                // PERCENT ignores the mode's operands and takes task and both fields from
                // PERCENT_EXAMPLE. Every other mode falls to the else branch, which seeds the OPS
                // tab with the mode's operator and both operands.
                FractionsMode.PERCENT -> {
                    val (task, first, second) = PERCENT_EXAMPLE
                    state.copy(tab = FractionsContract.Tab.PERCENT, task = task, first = first, second = second)
                }

                else -> state.copy(
                    tab = FractionsContract.Tab.OPS,
                    op = mode.op,
                    a = mode.a,
                    b = mode.b,
                )
            }
    }
}
