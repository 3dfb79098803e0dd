/*
 * Turns reaction intents into new state. Input edits go through recompute, which applies the edit,
 * reruns ReactionCalculator.compute on all six inputs and clears step. StartSteps, Next, Back and
 * ShowAll only move step, within the caption count of a Done result.
 */
package com.mitafen.privera.feature.reaction.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.reaction.ReactionCalculator
import com.mitafen.privera.core.reaction.ReactionResult

/** Reaction MVI store. */
class ReactionStore : Store<ReactionContract.State, ReactionContract.Intent, ReactionContract.SideEffect>(
    ReactionContract.State(),
) {
    override fun dispatch(intent: ReactionContract.Intent) {
        when (intent) {
            is ReactionContract.Intent.SetEquation -> recompute { s ->
                val before = s.result.substances.size
                // Equation text is cut to 120 characters before anything is computed from it.
                val next = s.copy(equation = intent.value.take(120))
                // Counts the new equation's substances with given and find at 0 and an empty
                // value. For example, 4 before and 4 after keeps both selections, while 4 before
                // and 3 after gives given 0 and find 2, the last substance.
                val after = ReactionCalculator
                    .compute(next.equation, 0, next.givenQuantity, "", 0, next.findQuantity)
                    .substances.size
                // Keep position if both counts are the same; otherwise reset.
                if (after == before && after > 0) next
                else next.copy(given = 0, find = maxOf(0, after - 1))
            }
            is ReactionContract.Intent.SetGiven ->
                recompute { it.copy(given = intent.index) }
            is ReactionContract.Intent.SetGivenQuantity ->
                recompute { it.copy(givenQuantity = intent.quantity) }
            is ReactionContract.Intent.SetValue ->
                recompute { it.copy(value = intent.value.take(16)) }
            is ReactionContract.Intent.SetFind ->
                recompute { it.copy(find = intent.index) }
            is ReactionContract.Intent.SetFindQuantity ->
                recompute { it.copy(findQuantity = intent.quantity) }
            // Stepping starts at 1 only for a Done result; otherwise the state is returned
            // unchanged.
            ReactionContract.Intent.StartSteps ->
                update { if (it.result is ReactionResult.Done) it.copy(step = 1) else it }
            ReactionContract.Intent.Next -> update { st ->
                val last = (st.result as? ReactionResult.Done)?.layout?.captions?.size ?: return@update st
                // Caps step at the caption count; a null step stays null.
                st.copy(step = st.step?.plus(1)?.coerceAtMost(last))
            }
            // Floors step at 1; null stays null.
            ReactionContract.Intent.Back ->
                update { st -> st.copy(step = st.step?.minus(1)?.coerceAtLeast(1)) }
            ReactionContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    private fun recompute(transform: (ReactionContract.State) -> ReactionContract.State) {
        update { s ->
            val n = transform(s)
            // step is cleared on every recompute, so a position from the old result never carries
            // over.
            n.copy(
                result = ReactionCalculator.compute(
                    n.equation, n.given, n.givenQuantity,
                    n.value, n.find, n.findQuantity,
                ),
                step = null,
            )
        }
    }
}
