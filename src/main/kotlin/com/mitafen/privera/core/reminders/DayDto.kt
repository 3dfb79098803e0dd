/*
 * Serializable internal holder for a String, an Int and a list of SubjectDto items.
 */
package com.mitafen.privera.core.reminders

import kotlinx.serialization.Serializable

@Serializable
internal class DayDto(
    val d: String,
    val n: Int,
    val s: List<SubjectDto>,
)
