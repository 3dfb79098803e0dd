/*
 * Field-less serializable AppRoute singleton, so encoding it carries no arguments.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object TriangleRoute : AppRoute
