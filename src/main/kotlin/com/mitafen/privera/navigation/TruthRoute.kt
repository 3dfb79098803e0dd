/*
 * Serializable singleton AppRoute with no parameters, encoded without any field values.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object TruthRoute : AppRoute
