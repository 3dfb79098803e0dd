/*
 * Serializable AppRoute with no arguments, declared as a single shared object.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object SupportRoute : AppRoute
