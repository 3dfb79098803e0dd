/*
 * Maps CreationExtras to a PeriodicStore. A SavedStateHandle created from the extras is wrapped in
 * a HandleSlot, captured by PeriodicStoreParameters, and handed to Koin's root scope as the
 * parameters lambda.
 */
package com.mitafen.privera.navigation

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.HandleSlot
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.periodic.presentation.PeriodicStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

// Builds PeriodicStore from the root scope with a HandleSlot over the entry's SavedStateHandle.
internal class PeriodicStoreFactory(
  private val koin: Koin,
  private val parametersFactory: (HandleSlot) -> ParametersHolder,
) : (CreationExtras) -> StoreHolder<PeriodicStore> {

  override fun invoke(extras: CreationExtras): StoreHolder<PeriodicStore> {
    // This call throws unless the extras carry both the saved-state registry owner key and the
    // view-model store owner key.
    val slot = HandleSlot(extras.createSavedStateHandle())
    val parameters = PeriodicStoreParameters(parametersFactory, slot)
    val store: PeriodicStore = koin.scopeRegistry.rootScope
      .get(PeriodicStore::class, null, parameters)
    return StoreHolder(store)
  }
}
