/*
 * Serializable AppRoute whose subject and exam strings are both required, with no defaults.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class VariantHistoryRoute(val subject: String, val exam: String) : AppRoute
