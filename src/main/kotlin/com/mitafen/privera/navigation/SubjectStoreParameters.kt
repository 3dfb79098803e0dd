package com.mitafen.privera.navigation

import com.mitafen.privera.core.mvi.HandleSlot
import org.koin.core.parameter.ParametersHolder

// Builds the Koin parameters for the given slot when they are requested.
internal class SubjectStoreParameters(
  private val parametersFactory: (HandleSlot) -> ParametersHolder,
  private val slot: HandleSlot,
) : () -> ParametersHolder {
  /**
   * Runs parametersFactory again on every call, always with the same slot.
   */
  override fun invoke(): ParametersHolder = parametersFactory(slot)
}
