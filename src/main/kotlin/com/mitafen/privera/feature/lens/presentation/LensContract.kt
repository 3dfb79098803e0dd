package com.mitafen.privera.feature.lens.presentation

import com.mitafen.privera.core.lens.FocusMode
import com.mitafen.privera.core.lens.LensInput
import com.mitafen.privera.core.lens.LensKind
import com.mitafen.privera.core.lens.LensResult
import com.mitafen.privera.core.lens.LensSolver

/** The lens screen's MVI contract: the input, its solved [LensResult] and
 *  the current walkthrough step. */
object LensContract {

    /**
     * The default result is solved from the same default input, so a new state is already
     * consistent. Keep result equal to solving input whenever input changes.
     */
    data class State(
        val input: LensInput = LensInput(),
        val result: LensResult = LensSolver.solve(LensInput()),
        /** null = showing the whole view; otherwise the current walkthrough step */
        val step: Int? = null,
    )

    sealed interface Intent {
        data class SetKind(val kind: LensKind) : Intent
        data class SetMode(val mode: FocusMode) : Intent
        /**
         * Field values are carried as typed text rather than as numbers.
         */
        data class SetFocus(val value: String) : Intent
        data class SetDistance(val value: String) : Intent
        data class SetHeight(val value: String) : Intent
        /** Drag to diagram position [x]. */
        data class Drag(val x: Double) : Intent
        /** Enters the walkthrough. */
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        /** Leaves the walkthrough back to the whole view. */
        data object ShowAll : Intent
    }

    interface SideEffect
}
