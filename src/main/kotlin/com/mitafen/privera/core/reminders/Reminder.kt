/*
 * A single planned reminder: its day, epoch-millisecond fire time, due count and optional pending
 * plan.
 */
package com.mitafen.privera.core.reminders

import kotlinx.datetime.LocalDate

data class Reminder(
    val date: LocalDate,
    val at: Long,
    val count: Int,
    val plan: PlanBrief? = null
)
