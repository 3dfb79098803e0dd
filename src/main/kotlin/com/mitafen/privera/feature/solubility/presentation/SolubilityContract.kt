/*
 * Holds the selected cation and anion as indices into SolubilityTable's lists, changed only
 * through the Select intent.
 */
package com.mitafen.privera.feature.solubility.presentation

import com.mitafen.privera.core.chem.SolubilityTable

/** MVI-контракт таблицы растворимости. */
object SolubilityContract {
    data class State(
        val cation: Int = SolubilityTable.cations.indexOfFirst { it.formula == "Ba" },
        val anion: Int = SolubilityTable.anions.indexOfFirst { it.formula == "SO4" },
    )

    sealed interface Intent {
        data class Select(val cation: Int, val anion: Int) : Intent
    }

    sealed interface SideEffect
}
