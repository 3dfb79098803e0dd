/*
 * Serializable internal holder of five strings; f has a default value, so input being decoded may
 * leave it out.
 */
package com.mitafen.privera.core.reminders

import kotlinx.serialization.Serializable

@Serializable
internal class PlanDto(
    val s: String,
    val t: String,
    val e: String,
    val d: String,
    val f: String = "",
)
