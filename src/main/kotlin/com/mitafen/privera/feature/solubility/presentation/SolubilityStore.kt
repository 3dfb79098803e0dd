/*
 * Applies Select intents by replacing both indices together, or leaving the state untouched when
 * either is out of range.
 */
package com.mitafen.privera.feature.solubility.presentation

import com.mitafen.privera.core.chem.SolubilityTable
import com.mitafen.privera.core.mvi.Store

/** Состояние таблицы растворимости: выбор пары катион/анион с проверкой индексов. */
class SolubilityStore : Store<SolubilityContract.State, SolubilityContract.Intent, SolubilityContract.SideEffect>(
    SolubilityContract.State()
) {
    override fun dispatch(intent: SolubilityContract.Intent) {
        when (intent) {
            is SolubilityContract.Intent.Select -> update { state ->
                val cationValid = intent.cation in SolubilityTable.cations.indices
                val anionValid = intent.anion in SolubilityTable.anions.indices
                // Both indices must be valid: for example, Select(0, -1) keeps the previous pair
                // instead of updating only the cation, so the state never mixes a new cation with
                // an old anion.
                if (cationValid && anionValid) {
                    state.copy(cation = intent.cation, anion = intent.anion)
                } else {
                    state
                }
            }
        }
    }
}
