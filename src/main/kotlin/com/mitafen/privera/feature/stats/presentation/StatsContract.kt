/*
 * Defines the stats screen's state, the user intents it accepts and sample inputs per mode. State
 * holds a separate input for each mode, and the current one is read through the selected mode. The
 * default state starts from EXAMPLES, with its result already solved from the series sample.
 */
package com.mitafen.privera.feature.stats.presentation

import com.mitafen.privera.core.stats.StatsInput
import com.mitafen.privera.core.stats.StatsMode
import com.mitafen.privera.core.stats.StatsResult
import com.mitafen.privera.core.stats.StatsSolver

object StatsContract {
    data class State(
        val mode: StatsMode = StatsMode.SERIES,
        val inputs: Map<StatsMode, StatsInput> = EXAMPLES,
        val spread: Boolean = false,
        val result: StatsResult = StatsSolver.solve(StatsMode.SERIES, EXAMPLES.getValue(StatsMode.SERIES)),
        val step: Int? = null,
    ) {
        /**
         * getValue throws if the selected mode has no entry, so inputs must cover every mode that
         * can be selected.
         */
        val input: StatsInput get() = inputs.getValue(mode)
    }

    sealed interface Intent {
        /**
         * Carries the mode as raw text, unlike SetMode, which holds a parsed StatsMode.
         */
        data class Open(val mode: String, val spread: Boolean) : Intent

        data class SetMode(val mode: StatsMode) : Intent

        data class SetSpread(val spread: Boolean) : Intent

        data class SetNumbers(val value: String) : Intent

        data class SetCounts(val value: String) : Intent

        data class SetMean(val value: String) : Intent

        data class SetTotal(val value: String) : Intent

        data object StartSteps : Intent

        data object Next : Intent

        data object Back : Intent

        data object ShowAll : Intent
    }

    interface SideEffect

    val EXAMPLES: Map<StatsMode, StatsInput> = mapOf(
        StatsMode.SERIES to StatsInput("34 41 38 29 45 38 31 36 38 43"),
        StatsMode.FREQUENCY to StatsInput("240; 200; 300", "15; 25; 10"),
        StatsMode.MISSING to StatsInput("15 22 17 20", mean = "18", total = "5"),
    )
}
