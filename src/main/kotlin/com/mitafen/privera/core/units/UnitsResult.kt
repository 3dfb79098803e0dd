/*
 * Result of a units operation: a finished UnitsLayout, or a Problem carrying a message.
 */
package com.mitafen.privera.core.units

sealed interface UnitsResult {
  data class Done(val layout: UnitsLayout) : UnitsResult

  data class Problem(val message: String) : UnitsResult
}
