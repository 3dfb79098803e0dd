/*
 * Serializable singleton route carrying no arguments and shared as one instance.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object IntervalsRoute : AppRoute
