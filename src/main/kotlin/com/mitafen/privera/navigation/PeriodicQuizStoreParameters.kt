/*
 * Defers building the Koin parameters until Koin invokes this lambda, and every call passes the
 * same captured HandleSlot to parametersFactory.
 */
package com.mitafen.privera.navigation

import com.mitafen.privera.core.mvi.HandleSlot
import org.koin.core.parameter.ParametersHolder

internal class PeriodicQuizStoreParameters(
  private val parametersFactory: (HandleSlot) -> ParametersHolder,
  private val slot: HandleSlot,
) : () -> ParametersHolder {
  override fun invoke(): ParametersHolder = parametersFactory(slot)
}
