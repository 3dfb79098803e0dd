/*
 * Resolves a RedoxStore from Koin's root scope, forwards the constructor's parameter lambda, and
 * wraps the result in a StoreHolder. The extras are not consulted.
 */
package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.redox.presentation.RedoxStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

internal class RedoxStoreFactory(
  private val koin: Koin,
  private val parameters: () -> ParametersHolder,
) : (CreationExtras) -> StoreHolder<RedoxStore> {

  override fun invoke(extras: CreationExtras): StoreHolder<RedoxStore> {
    // With no qualifier, the unqualified definition is used.
    val store: RedoxStore = koin.scopeRegistry.rootScope
      .get(RedoxStore::class, null, parameters)
    return StoreHolder(store)
  }
}
