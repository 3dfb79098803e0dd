/*
 * Resolves an IonicStore from Koin's root scope with the supplied parameter lambda and wraps it in
 * a StoreHolder. Nothing is read from the CreationExtras.
 */
package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.ionic.presentation.IonicStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

internal class IonicStoreFactory(
  private val koin: Koin,
  private val parameters: () -> ParametersHolder,
) : (CreationExtras) -> StoreHolder<IonicStore> {

  override fun invoke(extras: CreationExtras): StoreHolder<IonicStore> {
    // With a null qualifier, only the unqualified IonicStore definition matches.
    val store: IonicStore = koin.scopeRegistry.rootScope
      .get(IonicStore::class, null, parameters)
    return StoreHolder(store)
  }
}
