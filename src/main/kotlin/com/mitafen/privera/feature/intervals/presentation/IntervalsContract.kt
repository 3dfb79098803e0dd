package com.mitafen.privera.feature.intervals.presentation

import com.mitafen.privera.core.calculus.AnalysisResult
import com.mitafen.privera.core.intervals.IntervalSolver

/** MVI-контракт лабораторії «Інтервали». */
internal object IntervalsContract {

    /**
     * @property inequality нерівність на символах Unicode.
     * @property result результат аналізу; [AnalysisResult.Done] несе покрокову декомпозицію.
     * @property step покрокове програвання; null — показуємо все.
     */
    data class State(
        val inequality: String = "(x − 1)(x − 4)/(x + 3) ≤ 0",
        val result: AnalysisResult = IntervalSolver.solve("(x − 1)(x − 4)/(x + 3) ≤ 0"),
        val step: Int? = null,
    )

    /**
     * Next and Back move only an active playback. While step is null they leave it null, and
     * StartSteps is needed first to enter step mode.
     */
    sealed interface Intent {
        data class SetInequality(val value: String) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    interface SideEffect
}
