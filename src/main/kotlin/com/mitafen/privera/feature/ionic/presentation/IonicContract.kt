package com.mitafen.privera.feature.ionic.presentation

import com.mitafen.privera.core.ionic.IonicEquation
import com.mitafen.privera.core.ionic.IonicResult

// ── Контракт MVI: состояние, намерения, одноразовые события ───────────────────

/** Контракт экрана ионных уравнений. */
object IonicContract {

    /** Уравнение по умолчанию. */
    const val EXAMPLE = "BaCl2 + Na2SO4"

    /**
     * The defaults compute EXAMPLE, so a fresh state already holds a result matching its equation
     * text.
     */
    data class State(
        val equation: String = EXAMPLE,
        val result: IonicResult = IonicEquation.compute(EXAMPLE),
        /** null — все шаги сразу; 1..N — номер текущего шага (N — число подписей в раскладке). */
        val step: Int? = null,
    )

    sealed interface Intent {
        data class SetEquation(val value: String) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        /** Показать все шаги сразу. */
        data object ShowAll : Intent
    }

    sealed interface SideEffect
}
