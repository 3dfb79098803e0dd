/*
 * A serializable singleton route without arguments, so every navigation to it has identical data.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object QuadraticRoute : AppRoute
