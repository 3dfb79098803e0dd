/*
 * Declares a serializable AppRoute value carrying one boolean flag.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/**
 * A missing full field decodes to its default, false.
 */
@Serializable
data class AnalysisRoute(val full: Boolean = false) : AppRoute
