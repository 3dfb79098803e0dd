/*
 * Serializable AppRoute carrying subject and exam; it accepts empty strings, unlike
 * LaunchTarget.openPlan.
 */
package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PlanRoute(val subject: String, val exam: String) : AppRoute
