/*
 * Turns intents into subnet-calculator state. Mode and input changes go through recompute, which
 * re-solves with the current mode's input pair and clears the step walkthrough. Step intents only
 * move the step index, bounded by the solved layout's caption count.
 */
package com.mitafen.privera.feature.subnet.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.subnet.SubnetMode
import com.mitafen.privera.core.subnet.SubnetResult

/**
 * Keeps a per‑mode input cache, so each mode has its own first/second input.
 * All validation/math is delegated to [SubnetContract.solve].
 */
class SubnetStore :
    Store<SubnetContract.State, SubnetContract.Intent, SubnetContract.SideEffect>(SubnetContract.State()) {

    companion object {
        /** Hard cap on each input field. */
        const val MAX_LENGTH = 18
    }

    /**
     * Makes Open take effect once; later Opens are ignored, even when the first one named no known
     * mode.
     */
    private var opened = false

    override fun dispatch(intent: SubnetContract.Intent) {
        when (intent) {
            is SubnetContract.Intent.Open -> {
                if (opened) return
                opened = true
                SubnetMode.entries.firstOrNull { it.name == intent.mode }
                    ?.let { mode -> recompute { it.copy(mode = mode) } }
            }
            is SubnetContract.Intent.SetMode -> {
                // Re-selecting the current mode is skipped so an active walkthrough is not reset.
                if (intent.mode != state.value.mode) recompute { it.copy(mode = intent.mode) }
            }
            is SubnetContract.Intent.SetFirst -> edit(intent.value) { input, v -> input.copy(first = v) }
            is SubnetContract.Intent.SetSecond -> edit(intent.value) { input, v -> input.copy(second = v) }
            SubnetContract.Intent.StartSteps -> update { s -> if (s.result is SubnetResult.Done) s.copy(step = 1) else s }
            SubnetContract.Intent.Next -> update { s ->
                val n = (s.result as? SubnetResult.Done)?.layout?.captions?.size
                // A null step stays null; otherwise it stops at the caption count, so step 3 of 3
                // stays 3.
                if (n == null) s else s.copy(step = s.step?.let { minOf(it + 1, n) })
            }
            // Never goes below 1; a null step (show all) is unchanged.
            SubnetContract.Intent.Back -> update { s -> s.copy(step = s.step?.let { maxOf(it - 1, 1) }) }
            SubnetContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    private fun edit(value: String, apply: (Pair<String, String>, String) -> Pair<String, String>) {
        val clean = value.filter { it in '0'..'9' || it == '.' || it == ',' || it == '/' }
            .take(MAX_LENGTH)
        val s = state.value
        val updated = apply(s.inputs.getValue(s.mode), clean)
        // No-op edits, such as a letter that was filtered away, return here so the result and step
        // are kept.
        if (updated == s.inputs.getValue(s.mode)) return
        recompute { it.copy(inputs = it.inputs + (it.mode to updated)) }
    }

    /** Re‑solve after a mode/input change and leave the step walkthrough. */
    private fun recompute(change: (SubnetContract.State) -> SubnetContract.State) {
        update { s ->
            val next = change(s)
            // Solves with the new mode's own entry in inputs, so switching modes brings back that
            // mode's earlier pair.
            next.copy(result = SubnetContract.solve(next.mode, next.inputs.getValue(next.mode)), step = null)
        }
    }
}
