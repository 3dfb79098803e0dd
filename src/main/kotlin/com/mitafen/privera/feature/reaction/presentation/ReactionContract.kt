/*
 * Groups the reaction calculator's screen state, its intents and a side-effect marker type. State
 * keeps the equation text, an index and quantity for the given item and for the sought item, the
 * raw input value, a result and an optional step. Each intent carries either one new field value
 * or no data at all.
 */
package com.mitafen.privera.feature.reaction.presentation

import com.mitafen.privera.core.reaction.Quantity
import com.mitafen.privera.core.reaction.ReactionCalculator
import com.mitafen.privera.core.reaction.ReactionResult

/** MVI contract for the reaction calculator. */
object ReactionContract {

    /**
     * The default result is computed from the same empty defaults the other fields hold, so a
     * fresh State is already consistent. The value field stays a raw string, which compute accepts
     * as is.
     */
    data class State(
        val equation: String = "",
        val given: Int = 0,
        val givenQuantity: Quantity = Quantity.MASS,
        val value: String = "",
        val find: Int = 0,
        val findQuantity: Quantity = Quantity.MASS,
        val result: ReactionResult = ReactionCalculator.compute("", 0, Quantity.MASS, "", 0, Quantity.MASS),
        val step: Int? = null,
    )

    sealed interface Intent {
        data class SetEquation(val value: String) : Intent

        data class SetGiven(val index: Int) : Intent

        data class SetGivenQuantity(val quantity: Quantity) : Intent

        data class SetValue(val value: String) : Intent

        data class SetFind(val index: Int) : Intent

        data class SetFindQuantity(val quantity: Quantity) : Intent

        data object StartSteps : Intent

        data object Next : Intent

        data object Back : Intent

        data object ShowAll : Intent
    }

    interface SideEffect
}
