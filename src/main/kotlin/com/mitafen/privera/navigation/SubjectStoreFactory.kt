/*
 * Converts CreationExtras into a SubjectStore. A SavedStateHandle from the extras becomes a
 * HandleSlot, SubjectStoreParameters captures that slot, and Koin's root scope resolves the store
 * with that lambda.
 */
package com.mitafen.privera.navigation

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.HandleSlot
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.catalog.presentation.SubjectStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

// Builds SubjectStore from the root scope with a HandleSlot over the entry's SavedStateHandle.
internal class SubjectStoreFactory(
  private val koin: Koin,
  private val parametersFactory: (HandleSlot) -> ParametersHolder,
) : (CreationExtras) -> StoreHolder<SubjectStore> {

  override fun invoke(extras: CreationExtras): StoreHolder<SubjectStore> {
    // createSavedStateHandle requires the saved-state registry owner key and the view-model store
    // owner key in the extras, and it throws without them.
    val slot = HandleSlot(extras.createSavedStateHandle())
    val parameters = SubjectStoreParameters(parametersFactory, slot)
    val store: SubjectStore = koin.scopeRegistry.rootScope
      .get(SubjectStore::class, null, parameters)
    return StoreHolder(store)
  }
}
