/*
 * Serializable navigation route holding two integers, from and to, defaulting to zero.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/**
 * Serializable lets navigation encode and restore from and to.
 */
@Serializable
data class RadixRoute(val from: Int = 0, val to: Int = 0) : AppRoute
