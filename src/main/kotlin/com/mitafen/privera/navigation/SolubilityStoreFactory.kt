/*
 * Fetches a SolubilityStore from Koin's root scope with the given parameter lambda, which Koin
 * evaluates during resolution, and wraps it in a StoreHolder.
 */
package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.solubility.presentation.SolubilityStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

internal class SolubilityStoreFactory(
  private val koin: Koin,
  private val parameters: () -> ParametersHolder,
) : (CreationExtras) -> StoreHolder<SolubilityStore> {

  override fun invoke(extras: CreationExtras): StoreHolder<SolubilityStore> {
    // The extras are ignored, and a null qualifier picks the unqualified binding.
    val store: SolubilityStore = koin.scopeRegistry.rootScope
      .get(SolubilityStore::class, null, parameters)
    return StoreHolder(store)
  }
}
