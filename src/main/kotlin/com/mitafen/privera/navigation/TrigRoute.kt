/*
 * Argument-free AppRoute object, made @Serializable so it encodes with no fields.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object TrigRoute : AppRoute
