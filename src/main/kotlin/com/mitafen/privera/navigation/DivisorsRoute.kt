/*
 * Serializable singleton navigation destination that carries no arguments, unlike the other
 * routes.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object DivisorsRoute : AppRoute
