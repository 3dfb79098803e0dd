/*
 * A serializable navigation destination with no arguments, declared as a singleton AppRoute.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object ProteinRoute : AppRoute
