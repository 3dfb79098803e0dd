/*
 * Gets a ReactionStore from Koin's root scope using the injected parameter lambda and returns it
 * inside a StoreHolder. The CreationExtras go unused.
 */
package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.reaction.presentation.ReactionStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

internal class ReactionStoreFactory(
  private val koin: Koin,
  private val parameters: () -> ParametersHolder,
) : (CreationExtras) -> StoreHolder<ReactionStore> {

  override fun invoke(extras: CreationExtras): StoreHolder<ReactionStore> {
    // Passing null as the qualifier picks the unqualified ReactionStore binding.
    val store: ReactionStore = koin.scopeRegistry.rootScope
      .get(ReactionStore::class, null, parameters)
    return StoreHolder(store)
  }
}
