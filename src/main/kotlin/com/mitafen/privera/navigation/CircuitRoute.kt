/*
 * Serializable navigation destination carrying a preset string, which may be omitted.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CircuitRoute(val preset: String = "") : AppRoute
