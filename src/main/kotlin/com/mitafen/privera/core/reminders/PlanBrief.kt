/*
 * Immutable value holding a plan's subject, title, exam and date; finishedOn stays null unless a
 * caller supplies it.
 */
package com.mitafen.privera.core.reminders

import kotlinx.datetime.LocalDate

data class PlanBrief(
    val subject: String,
    val title: String,
    val exam: String,
    val date: LocalDate,
    val finishedOn: LocalDate? = null,
)
