package com.mitafen.privera.feature.progression.presentation

import com.mitafen.privera.core.progression.GeometricKind
import com.mitafen.privera.core.progression.ProgressionInput
import com.mitafen.privera.core.progression.ProgressionMode
import com.mitafen.privera.core.progression.ProgressionResult
import com.mitafen.privera.core.progression.ProgressionSolver

/**
 * MVI contract for the progression calculator. `mode` picks arithmetic or geometric;
 * `kind` picks a finite or infinite geometric progression.
 */
object ProgressionContract {

    /** Which sheet is active — each keeps its own inputs when you flip between them. */
    enum class Sheet { ARITHMETIC, GEOMETRIC, INFINITE }

    /**
     * The default result is solved from the arithmetic example, matching the default mode and
     * inputs. If either default changes, change this too, or the first screen shows an answer for
     * other inputs.
     */
    data class State(
        val mode: ProgressionMode = ProgressionMode.ARITHMETIC,
        val kind: GeometricKind = GeometricKind.FINITE,
        /** Per-sheet text inputs — independent, so the toggle never wipes your values. */
        val inputs: Map<Sheet, ProgressionInput> = EXAMPLES,
        /** The live answer for the active sheet. */
        val result: ProgressionResult =
            ProgressionSolver.solve(ProgressionMode.ARITHMETIC, EXAMPLES.getValue(Sheet.ARITHMETIC)),
        /** Index of the shown solution step (null = none). */
        val step: Int? = null,
    ) {
        /**
         * Kind only matters in geometric mode. It keeps its value while arithmetic is shown, so
         * switching back reopens the same geometric sheet.
         */
        val sheet: Sheet
            get() = if (mode == ProgressionMode.ARITHMETIC) Sheet.ARITHMETIC
            else if (kind == GeometricKind.FINITE) Sheet.GEOMETRIC else Sheet.INFINITE
        /**
         * getValue throws if the active sheet has no entry, so inputs must always hold all three
         * sheets.
         */
        val input: ProgressionInput get() = inputs.getValue(sheet)
    }

    sealed interface Intent {
        /** Opens the calculator in the mode given by name. */
        data class Open(val mode: String) : Intent
        data class SetMode(val mode: ProgressionMode) : Intent
        data class SetKind(val kind: GeometricKind) : Intent
        data class SetFirst(val value: String) : Intent
        data class SetStep(val value: String) : Intent   // also drives the infinite sheet's ratio
        data class SetN(val value: String) : Intent
        data class SetLast(val value: String) : Intent
        data class SetSum(val value: String) : Intent
        data class SetIndex(val value: String) : Intent
        data class SetMember(val value: String) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    sealed interface SideEffect

    /** Default example inputs for each sheet. */
    val EXAMPLES: Map<Sheet, ProgressionInput> = mapOf(
        Sheet.ARITHMETIC to ProgressionInput(first = "3", step = "4", n = "20"),
        Sheet.GEOMETRIC to ProgressionInput(first = "3", step = "2", n = "6"),
        Sheet.INFINITE to ProgressionInput(first = "1", step = "1/2", kind = GeometricKind.INFINITE),
    )
}
