/*
 * Serializable navigation destination carrying an op string, which may be omitted.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ColumnRoute(val op: String = "") : AppRoute
