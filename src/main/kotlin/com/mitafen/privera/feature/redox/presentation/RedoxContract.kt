/*
 * Defines the redox screen's state, the intents a store reacts to and an empty side-effect type.
 * The default result is ElectronBalance.compute on an empty equation, matching the empty default
 * text.
 */
package com.mitafen.privera.feature.redox.presentation

import com.mitafen.privera.core.redox.ElectronBalance
import com.mitafen.privera.core.redox.RedoxResult

/** Redox solver MVI contract. */
object RedoxContract {
    data class State(
        val equation: String = "",
        val result: RedoxResult = ElectronBalance.compute(""),
        val step: Int? = null,
    )

    sealed interface Intent {
        data class SetEquation(val value: String) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    interface SideEffect
}
