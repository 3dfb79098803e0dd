package com.mitafen.privera.feature.molar.presentation

import com.mitafen.privera.core.chem.MassTable
import com.mitafen.privera.core.chem.MolarCalculator
import com.mitafen.privera.core.chem.MolarResult

/** Контракт школьного молярного калькулятора. */
object MolarContract {

    /**
     * [step] — номер показываемого шага разбора (начиная с 1); `null` — разбор показан целиком.
     */
    data class State(
        val formula: String = "",
        /** Какой набор атомных масс используется при расчёте. */
        val table: MassTable = MassTable.SCHOOL,
        val result: MolarResult =
            MolarCalculator.compute(""),
        val step: Int? = null,
    )

    /**
     * Next and Back only move a walkthrough that has already started. While step is null, they
     * leave it null. SetFormula and SetTable always reset step to null.
     */
    sealed interface Intent {
        data class SetFormula(val value: String) : Intent
        data class SetTable(val table: MassTable) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    interface SideEffect
}
