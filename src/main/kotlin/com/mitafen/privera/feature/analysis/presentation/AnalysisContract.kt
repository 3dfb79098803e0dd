/*
 * Groups the analysis screen's immutable state with the intents dispatched to change it; the
 * text-field edit handler, for one, sends SetFunction with the accepted text.
 */
package com.mitafen.privera.feature.analysis.presentation

import com.mitafen.privera.core.calculus.AnalysisResult
import com.mitafen.privera.core.calculus.FunctionAnalyzer

object AnalysisContract {

    /**
     * The default result comes from analyzing the empty expression, so a default-constructed State
     * holds an analysis matching its empty function text.
     */
    data class State(
        val function: String = "",
        val from: String = "",
        val to: String = "",
        val result: AnalysisResult = FunctionAnalyzer.analyze(""),
        val step: Int? = null,
        val full: Boolean = false,
        val routeApplied: Boolean = false,
    )

    sealed interface Intent {
        data class SetFunction(val value: String) : Intent
        data class SetFrom(val value: String) : Intent
        data class SetTo(val value: String) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
        data class SetFull(val value: Boolean) : Intent
        data class ApplyRoute(val full: Boolean) : Intent
    }

    sealed interface SideEffect
}
