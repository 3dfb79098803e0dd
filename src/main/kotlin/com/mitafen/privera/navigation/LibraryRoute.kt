/*
 * Serializable AppRoute singleton with no arguments, identical wherever it is used.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
object LibraryRoute : AppRoute
