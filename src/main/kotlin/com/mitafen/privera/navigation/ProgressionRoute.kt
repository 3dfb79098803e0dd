/*
 * A serializable navigation destination that carries a single mode string argument.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ProgressionRoute(
    val mode: String = "",
) : AppRoute
