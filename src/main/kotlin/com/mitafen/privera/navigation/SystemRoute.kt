/*
 * Serializable AppRoute holding a method string, empty when none is given.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SystemRoute(val method: String = "") : AppRoute
