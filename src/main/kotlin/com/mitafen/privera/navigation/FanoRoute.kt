/*
 * Serializable route value carrying one mode string, which callers may omit.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class FanoRoute(val mode: String = "") : AppRoute
