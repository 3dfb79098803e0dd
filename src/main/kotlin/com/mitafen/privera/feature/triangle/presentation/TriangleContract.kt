package com.mitafen.privera.feature.triangle.presentation

import com.mitafen.privera.core.triangle.TriangleResult
import com.mitafen.privera.core.triangle.TriangleSolver

object TriangleContract {

    /**
     * The default result is solved from the same six blank inputs as the default fields, so a
     * fresh State never pairs fields with a result computed from different input.
     */
    data class State(
        val fields: List<String> = List(6) { "" },
        val result: TriangleResult = TriangleSolver.solve(List(6) { "" }),
        /** Index of the chosen variant. */
        val variant: Int = 0,
        /** Current step, or null when no step is selected. */
        val step: Int? = null,
    )

    sealed interface Intent {
        /** Sets the input field at [index] to [value]. */
        data class SetField(val index: Int, val value: String) : Intent
        /** Chooses the variant at [index]. */
        data class ChooseVariant(val index: Int) : Intent
        /** Starts the step-by-step view. */
        data object StartSteps : Intent
        /** Goes to the next step. */
        data object Next : Intent
        /** Goes back one step. */
        data object Back : Intent
        /** Shows everything at once. */
        data object ShowAll : Intent
    }

    sealed interface SideEffect
}
