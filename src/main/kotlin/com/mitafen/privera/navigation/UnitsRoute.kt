/*
 * Serializable AppRoute with one quantity string that defaults to empty when omitted.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class UnitsRoute(val quantity: String = "") : AppRoute
