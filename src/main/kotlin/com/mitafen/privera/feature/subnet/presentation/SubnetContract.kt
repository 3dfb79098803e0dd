/*
 * Defines the subnet screen's state, the intents that act on it and a helper that runs the solver.
 * State keeps a text pair for every mode, starting from each mode's example.
 */
package com.mitafen.privera.feature.subnet.presentation

import com.mitafen.privera.core.subnet.SubnetMode
import com.mitafen.privera.core.subnet.SubnetResult
import com.mitafen.privera.core.subnet.SubnetSolver

object SubnetContract {

    data class State(
        val mode: SubnetMode = SubnetMode.MASK,
        val inputs: Map<SubnetMode, Pair<String, String>> =
            SubnetMode.entries.associateWith { it.example },
        val result: SubnetResult = solve(SubnetMode.MASK, SubnetMode.MASK.example),
        val step: Int? = null,
    ) {
        // getValue throws if inputs has no entry for mode; the default map has an entry for every
        // mode.
        val first: String get() = inputs.getValue(mode).first
        val second: String get() = inputs.getValue(mode).second
    }

    sealed interface Intent {
        data class Open(val mode: String) : Intent
        data class SetMode(val mode: SubnetMode) : Intent

        data class SetFirst(val value: String) : Intent
        data class SetSecond(val value: String) : Intent

        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    interface SideEffect

    /**
     * Splits the pair into the solver's two string arguments.
     */
    internal fun solve(mode: SubnetMode, input: Pair<String, String>): SubnetResult =
        SubnetSolver.solve(mode, input.first, input.second)
}
