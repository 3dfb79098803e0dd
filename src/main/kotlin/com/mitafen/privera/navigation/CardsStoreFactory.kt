/*
 * Resolves a CardsStore from Koin's root scope with the supplied parameter lambda and wraps it in
 * a StoreHolder. The CreationExtras are ignored.
 */
package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.cards.presentation.CardsStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

internal class CardsStoreFactory(
  private val koin: Koin,
  private val parameters: () -> ParametersHolder,
) : (CreationExtras) -> StoreHolder<CardsStore> {

  override fun invoke(extras: CreationExtras): StoreHolder<CardsStore> {
    // A null qualifier selects the unqualified definition.
    val store: CardsStore = koin.scopeRegistry.rootScope
      .get(CardsStore::class, null, parameters)
    return StoreHolder(store)
  }
}
