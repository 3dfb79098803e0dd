/*
 * Describes the unit screen's state and user intents. Each State default comes from the first
 * entry of Units.all, so that list must be non-empty. SideEffect declares no members.
 */
package com.mitafen.privera.feature.units.presentation

import com.mitafen.privera.core.units.UnitConverter
import com.mitafen.privera.core.units.Units
import com.mitafen.privera.core.units.UnitsResult

object UnitsContract {
    /**
     * The result default reads the from and to parameters, so overriding only from or to
     * recomputes result with those symbols but still with the first quantity.
     */
    data class State(
        val quantity: String = Units.all.first().id,
        val from: String = Units.all.first().start,
        val to: String = Units.all.first().si,
        val value: String = "",
        val result: UnitsResult =
            UnitConverter.convert(Units.all.first(), "", from, to),
        val step: Int? = null,
        val opened: Boolean = false,
    )

    sealed interface Intent {
        data class Open(val quantity: String) : Intent

        data class SetQuantity(val id: String) : Intent

        data class SetFrom(val symbol: String) : Intent

        data class SetTo(val symbol: String) : Intent

        data class SetValue(val value: String) : Intent

        data object Swap : Intent

        data object StartSteps : Intent

        data object Next : Intent

        data object Back : Intent

        data object ShowAll : Intent
    }

    interface SideEffect
}
