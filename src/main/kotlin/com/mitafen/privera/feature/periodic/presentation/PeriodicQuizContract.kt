/*
 * Quiz state and intents: the state derives the current riddle from its index and whether the
 * tapped number answers it.
 */
package com.mitafen.privera.feature.periodic.presentation

import com.mitafen.privera.core.chem.Riddle

/** Періодична таблиця, квіз (state + intents). Вид столу — [TableForm]. */

object PeriodicQuizContract {

    data class State(
        val riddles: List<Riddle> = emptyList(),
        val index: Int = 0,
        val score: Int = 0,
        val tapped: Int? = null,
        val finished: Boolean = false,
        val form: TableForm = TableForm.SHORT,
    ) {
        /**
         * Null once index passes the last riddle, e.g. index 3 with three riddles.
         */
        val riddle: Riddle? get() = riddles.getOrNull(index)
        /**
         * Null until a number is tapped; false if there is no current riddle.
         */
        val correct: Boolean? get() = tapped?.let { riddle?.number == it }
    }

    sealed interface Intent {
        data class SetForm(val form: TableForm) : Intent
        data class Tap(val number: Int) : Intent
        data object Next : Intent
        data object Restart : Intent
    }

    interface SideEffect
}
