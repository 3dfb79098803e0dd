/*
 * Serializable AppRoute holding a link string, empty unless one is supplied.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SyncRoute(val link: String = "") : AppRoute
