package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/**
 * Statistics dashboard. [mode] selects the starting mode ("" by default); [spread] is off by default.
 */
@Serializable data class StatsRoute(val mode: String = "", val spread: Boolean = false) : AppRoute
