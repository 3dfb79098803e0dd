/*
 * Serializable AppRoute carrying a mode string, empty when none is passed.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SubnetRoute(val mode: String = "") : AppRoute
