/*
 * Serializable singleton route with no arguments, so one instance serves all uses.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object HomeRoute : AppRoute
