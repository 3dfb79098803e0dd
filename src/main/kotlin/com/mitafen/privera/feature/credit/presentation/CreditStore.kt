package com.mitafen.privera.feature.credit.presentation

import com.mitafen.privera.core.credit.CreditInput
import com.mitafen.privera.core.credit.CreditMode
import com.mitafen.privera.core.credit.CreditResult
import com.mitafen.privera.core.credit.CreditSolver
import com.mitafen.privera.core.mvi.Store

/**
 * MVI store for the credit and deposit guide.
 *
 * Input changes are stored per mode and the result is re-solved in the same step,
 * so the screen updates as the user types.
 */
class CreditStore : Store<CreditContract.State, CreditContract.Intent, CreditContract.SideEffect>(CreditContract.State()) {

    private var opened = false

    override fun dispatch(intent: CreditContract.Intent) {
        when (intent) {
            // Only the first Open applies its mode.
            is CreditContract.Intent.Open -> {
                // Later Opens are ignored even when the first carried an unknown mode name. In
                // that case the default mode stays and nothing is solved.
                if (opened) return
                opened = true
                CreditMode.entries.firstOrNull { it.name == intent.mode }?.let { mode ->
                    recompute { it.copy(mode = mode) }
                }
            }
            is CreditContract.Intent.SetMode -> if (intent.mode != state.value.mode) {
                recompute { it.copy(mode = intent.mode) }
            }
            is CreditContract.Intent.SetAmount -> edit { it.copy(amount = clean(intent.value, AMOUNT)) }
            is CreditContract.Intent.SetRate -> edit {
                // Deposit rates accept the LIST characters, so several rates can be entered. Other
                // modes allow one number. The filter follows the mode active when typing.
                it.copy(rate = clean(intent.value, if (state.value.mode == CreditMode.DEPOSIT) LIST else NUMBER))
            }
            is CreditContract.Intent.SetTerm -> edit { it.copy(term = clean(intent.value, DIGITS, MAX_TERM_LENGTH)) }
            is CreditContract.Intent.SetPayment -> edit { it.copy(payment = clean(intent.value, AMOUNT)) }
            is CreditContract.Intent.SetList -> edit { it.copy(list = clean(intent.value, LIST)) }
            is CreditContract.Intent.SetPeriod -> edit { it.copy(period = intent.period) }
            is CreditContract.Intent.SetKnown -> edit { it.copy(known = intent.known) }

            CreditContract.Intent.StartSteps -> update { s ->
                s.copy(step = 1).takeIf { s.result is CreditResult.Done } ?: s
            }

            CreditContract.Intent.Next -> update { s ->
                val captions = (s.result as? CreditResult.Done)?.layout?.captions
                if (captions == null) s
                else s.copy(step = s.step?.let { minOf(it + 1, captions.size) })
            }

            // The step never goes below 1. A null step stays null.
            CreditContract.Intent.Back -> update { s -> s.copy(step = s.step?.let { maxOf(it - 1, 1) }) }

            CreditContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    // --- internals ------------------------------------------------------------------

    /** Apply an input change to the current mode. Solve again only when the input
     *  actually changed. */
    private fun edit(change: (CreditInput) -> CreditInput) {
        val current = state.value
        val edited = change(current.input)
        // An edit whose characters were all filtered out leaves the input equal, so no solve runs
        // and the step view stays open.
        if (edited == current.input) return
        recompute { it.copy(inputs = it.inputs + (it.mode to edited)) }
    }

    /** Apply a state change, re-solve the result and leave the step-by-step view. */
    private fun recompute(change: (CreditContract.State) -> CreditContract.State) {
        update { s ->
            val next = change(s)
            // Any new result may have a different number of captions, so the step view is always
            // closed.
            next.copy(result = CreditSolver.solve(next.mode, next.input), step = null)
        }
    }

    /** Keep only characters the field accepts and cap its length. */
    private fun clean(value: String, allowed: Set<Char>, max: Int = MAX_LENGTH): String =
        value.filter { it in allowed }.take(max)

    companion object {
        private val DIGITS = ('0'..'9').toSet()
        private val NUMBER = DIGITS + setOf(',', '.')
        private val AMOUNT = NUMBER + setOf(' ', '\u00A0')
        private val LIST = AMOUNT + setOf(';', '-', '\u2212')
        const val MAX_LENGTH = 80
        // Term length is capped at 3 digits, so the largest term is 999.
        private const val MAX_TERM_LENGTH = 3
    }
}
