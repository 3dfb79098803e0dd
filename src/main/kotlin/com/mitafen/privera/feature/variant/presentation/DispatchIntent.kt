package com.mitafen.privera.feature.variant.presentation

import com.mitafen.privera.feature.variant.presentation.VariantContract.Intent

/**
 * Forwards each intent to the store's `dispatch`.
 */
internal class DispatchIntent(
  private val store: VariantStore,
) : (Intent) -> Unit {
  /**
   * Passes every intent through unchanged, with no filtering here.
   */
  override fun invoke(intent: Intent) {
    store.dispatch(intent)
  }
}
