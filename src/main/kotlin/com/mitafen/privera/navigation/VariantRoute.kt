/*
 * A serializable navigation route that carries a subject and an exam.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class VariantRoute(val subject: String, val exam: String) : AppRoute
