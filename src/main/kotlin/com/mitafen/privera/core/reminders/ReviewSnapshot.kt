/*
 * Bundles a timestamp, reminder settings, forecast days and plan briefs, which default to empty.
 */
package com.mitafen.privera.core.reminders

import com.mitafen.privera.core.quiz.ForecastDay

data class ReviewSnapshot(
    val at: Long,
    val remind: ReminderSettings,
    val days: List<ForecastDay>,
    val plans: List<PlanBrief> = emptyList(),
)
