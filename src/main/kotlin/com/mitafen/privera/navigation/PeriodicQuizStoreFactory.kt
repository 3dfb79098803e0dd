/*
 * Turns CreationExtras into a PeriodicQuizStore. The extras yield a SavedStateHandle, which is
 * wrapped in a HandleSlot that PeriodicQuizStoreParameters closes over, so Koin receives the
 * parameters as a lambda.
 */
package com.mitafen.privera.navigation

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.HandleSlot
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.periodic.presentation.PeriodicQuizStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

// Builds PeriodicQuizStore from the root scope with a HandleSlot over the entry's SavedStateHandle.
internal class PeriodicQuizStoreFactory(
  private val koin: Koin,
  private val parametersFactory: (HandleSlot) -> ParametersHolder,
) : (CreationExtras) -> StoreHolder<PeriodicQuizStore> {

  override fun invoke(extras: CreationExtras): StoreHolder<PeriodicQuizStore> {
    // createSavedStateHandle throws if the extras lack the saved-state registry owner key or the
    // view-model store owner key.
    val slot = HandleSlot(extras.createSavedStateHandle())
    val parameters = PeriodicQuizStoreParameters(parametersFactory, slot)
    val store: PeriodicQuizStore = koin.scopeRegistry.rootScope
      .get(PeriodicQuizStore::class, null, parameters)
    return StoreHolder(store)
  }
}
