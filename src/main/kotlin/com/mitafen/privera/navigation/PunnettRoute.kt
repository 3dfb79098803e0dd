/*
 * Declares an argument-free serializable singleton destination usable wherever an AppRoute is
 * expected.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object PunnettRoute : AppRoute
