package com.mitafen.privera.feature.column.presentation

import com.mitafen.privera.core.column.ColumnArithmetic
import com.mitafen.privera.core.column.ColumnOp
import com.mitafen.privera.core.column.ColumnResult
import com.mitafen.privera.core.column.DivideMode

/** MVI contract for the written-arithmetic "column" calculator. */
object ColumnContract {
    /**
     * The default result is computed from the same ADD op and empty operands as the other
     * defaults, so a fresh State already matches its inputs.
     */
    data class State(
        val a: String = "",
        val b: String = "",
        val op: ColumnOp = ColumnOp.ADD,
        val divideMode: DivideMode = DivideMode.REMAINDER,
        val result: ColumnResult = ColumnArithmetic.compute(ColumnOp.ADD, "", ""),
        /** Current step of the step-by-step view; null when none is selected. */
        val step: Int? = null,
    )

    sealed interface Intent {
        data class Open(val op: ColumnOp?) : Intent
        data class SetA(val value: String) : Intent
        data class SetB(val value: String) : Intent
        data class SetOp(val op: ColumnOp) : Intent
        data class SetDivideMode(val mode: DivideMode) : Intent
        /**
         * StartSteps, Next, Back and ShowAll move through the step view that the nullable step
         * field tracks.
         */
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    interface SideEffect
}

/**
 * Whether the remainder/decimal choice applies: DIVIDE with neither operand
 * containing a decimal comma.
 */
val ColumnContract.State.offersDivideMode: Boolean
    get() = op == ColumnOp.DIVIDE && ',' !in a && ',' !in b
