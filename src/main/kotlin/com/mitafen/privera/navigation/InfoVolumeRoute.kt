/*
 * Serializable route value with a single mode string that can be left out.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class InfoVolumeRoute(val mode: String = "") : AppRoute
