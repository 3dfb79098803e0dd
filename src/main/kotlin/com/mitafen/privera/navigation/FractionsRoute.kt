/*
 * Serializable route value holding a mode string that has a default.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class FractionsRoute(val mode: String = "") : AppRoute
