/*
 * Serializable navigation destination carrying a mode string, which may be omitted.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CreditRoute(val mode: String = "") : AppRoute
