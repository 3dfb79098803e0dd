package com.mitafen.privera.feature.truth.presentation

import com.mitafen.privera.core.logic.TruthResult
import com.mitafen.privera.core.logic.TruthTableBuilder

/** MVI contract for the truth-table tutor panel. */
object TruthContract {
    /**
     * The default result is built from the same empty text as expression, so a fresh state is
     * already consistent.
     */
    data class State(
        val expression: String = "",
        val result: TruthResult = TruthTableBuilder.build(""),
        /** Proof step; `null` = not proving. */
        val step: Int? = null,
    )

    sealed interface Intent {
        data class SetExpression(val value: String) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    /**
     * Declares no members, so the panel has no side effects to emit.
     */
    interface SideEffect
}
