/*
 * Defines the state and intents of the credit screen. State keeps one input per credit mode, the
 * selected mode, a result, and an optional step. Its default result is solved once from the EQUAL
 * example. Intents carry typed text, mode, period and known-value choices, and step navigation.
 * EXAMPLES seeds the inputs.
 */
package com.mitafen.privera.feature.credit.presentation

import com.mitafen.privera.core.credit.CreditInput
import com.mitafen.privera.core.credit.CreditMode
import com.mitafen.privera.core.credit.CreditPeriod
import com.mitafen.privera.core.credit.CreditResult
import com.mitafen.privera.core.credit.CreditSolver
import com.mitafen.privera.core.credit.EqualKnown

/** MVI-контракт экрана кредитов. */
object CreditContract {

    data class State(
        val mode: CreditMode = CreditMode.EQUAL,
        val inputs: Map<CreditMode, CreditInput> = EXAMPLES,
        val result: CreditResult =
            CreditSolver.solve(CreditMode.EQUAL, EXAMPLES.getValue(CreditMode.EQUAL)),
        val step: Int? = null,
    ) {
        /**
         * getValue throws if inputs has no entry for mode; with the default map, all four example
         * modes are present.
         */
        val input: CreditInput get() = inputs.getValue(mode)
    }

    sealed interface Intent {
        /** Вход по строковому идентификатору режима. */
        data class Open(val mode: String) : Intent
        data class SetMode(val mode: CreditMode) : Intent
        /**
         * Values stay as raw typed text, such as "976 000" with space separators, as in EXAMPLES.
         */
        data class SetAmount(val value: String) : Intent
        data class SetRate(val value: String) : Intent
        data class SetTerm(val value: String) : Intent
        data class SetPayment(val value: String) : Intent
        data class SetList(val value: String) : Intent
        data class SetPeriod(val period: CreditPeriod) : Intent
        data class SetKnown(val known: EqualKnown) : Intent
        /**
         * These navigation intents carry no data and act on the current state.
         */
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    /**
     * Has no members and no implementations here.
     */
    @Suppress("EmptyClassBlock")
    interface SideEffect

    /**
     * Примеры входных данных для каждого режима.
     */
    val EXAMPLES: Map<CreditMode, CreditInput> = mapOf(
        CreditMode.EQUAL to CreditInput(
            amount = "976 000",
            rate = "25",
            term = "3",
            payment = "500 000",
        ),
        CreditMode.UNIFORM to CreditInput(
            amount = "600 000",
            rate = "2",
            term = "6",
            period = CreditPeriod.MONTH,
        ),
        CreditMode.TABLE to CreditInput(
            amount = "2 500 000",
            rate = "15",
            list = "60; 20; 0",
        ),
        CreditMode.DEPOSIT to CreditInput(
            amount = "300 000",
            rate = "10",
            term = "3",
            list = "100 000; 100 000",
        ),
    )
}
