/*
 * Describes a screen with three numeric text fields. The state starts with three empty strings and
 * the calculator's result for an empty list. step drives the stepwise display, and SideEffect
 * declares no members.
 */
package com.mitafen.privera.feature.divisors.presentation

import com.mitafen.privera.core.divisors.DivisorsCalculator
import com.mitafen.privera.core.divisors.DivisorsResult

/** MVI-контракт «Дільників» — три поля вводу. */
object DivisorsContract {

    data class State(
        val numbers: List<String> = listOf("", "", ""),
        val result: DivisorsResult = DivisorsCalculator.compute(emptyList()),
        /** null — повний розв'язок одразу; 1..N — покроковий показ до N. */
        val step: Int? = null,
    )

    sealed interface Intent {
        /**
         * index must lie within numbers, 0 to 2 by default, since the store writes to that list
         * position directly.
         */
        data class SetNumber(val index: Int, val value: String) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    interface SideEffect
}
