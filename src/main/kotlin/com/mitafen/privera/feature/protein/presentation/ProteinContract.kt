/*
 * Defines the state and intents for the protein-synthesis simulator screen. State pairs the solver
 * input with the raw chain field text, the solved result and an optional step index. Each Set
 * intent changes one input value, while the other intents move through step mode or leave it.
 */
package com.mitafen.privera.feature.protein.presentation

import com.mitafen.privera.core.protein.ChainRole
import com.mitafen.privera.core.protein.Direction
import com.mitafen.privera.core.protein.ProteinInput
import com.mitafen.privera.core.protein.ProteinResult
import com.mitafen.privera.core.protein.ProteinSolver
import com.mitafen.privera.core.protein.ProteinTask

/** MVI contract for the protein-synthesis simulator. */
object ProteinContract {

    /**
     * field starts as a copy of input.chain but is a separate value. result is solved from a fresh
     * ProteinInput(), not from the input argument, so a caller passing a custom input must also
     * pass its result.
     */
    data class State(
        val input: ProteinInput = ProteinInput(),
        val field: String = input.chain,
        val result: ProteinResult = ProteinSolver.solve(ProteinInput()),
        /** Current step; null outside step mode. */
        val step: Int? = null,
    )

    sealed interface Intent {
        data class SetTask(val task: ProteinTask) : Intent
        data class SetChain(val value: String) : Intent
        data class SetRole(val role: ChainRole) : Intent
        data class SetDirection(val direction: Direction) : Intent
        data class SetTriplet(val value: String) : Intent
        data class SetStart(val value: String) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    interface SideEffect
}
