/*
 * Resolves a SystemStore from Koin's root scope with the supplied parameter lambda and returns it
 * in a StoreHolder. The CreationExtras play no part.
 */
package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.linsys.presentation.SystemStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

internal class SystemStoreFactory(
  private val koin: Koin,
  private val parameters: () -> ParametersHolder,
) : (CreationExtras) -> StoreHolder<SystemStore> {

  override fun invoke(extras: CreationExtras): StoreHolder<SystemStore> {
    // A null qualifier matches only the unqualified SystemStore definition.
    val store: SystemStore = koin.scopeRegistry.rootScope
      .get(SystemStore::class, null, parameters)
    return StoreHolder(store)
  }
}
