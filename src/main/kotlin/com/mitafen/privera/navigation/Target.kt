/*
 * Closed set of four navigation destinations, so any exhaustive `when` over Target must handle
 * each case.
 */
package com.mitafen.privera.navigation

sealed interface Target {
    data object Review : Target

    data class Plan(val subject: String, val exam: String) : Target

    data class Sync(val url: String) : Target

    data object Support : Target
}
