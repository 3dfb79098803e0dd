/*
 * Turns a ReviewSnapshot into future reminders. Each forecast day that has due items or a pending
 * plan gets one reminder at the configured minute of that day in the given zone. Times at or
 * before now are dropped. Helpers find the nearest plan and today's forecast entry.
 */
package com.mitafen.privera.core.reminders

import com.mitafen.privera.core.quiz.ForecastDay
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

object ReminderPlan {
    fun upcoming(s: ReviewSnapshot, now: Long, zone: TimeZone): List<Reminder> {
        if (!s.remind.on) return emptyList()
        return s.days.mapNotNull { day ->
            val plan = pendingPlan(s, day.date)
            if (day.total <= 0 && plan == null) return@mapNotNull null
            // minute counts from midnight, e.g. 510 gives 08:30; values of 1440 or more make
            // LocalTime throw.
            val time = LocalTime(s.remind.minute / 60, s.remind.minute % 60)
            val at = LocalDateTime(day.date, time).toInstant(zone).toEpochMilliseconds()
            if (at <= now) null else Reminder(day.date, at, day.total, plan)
        }
    }

    /**
     * Nearest plan dated strictly after date; a plan dated that same day is excluded.
     */
    fun planOn(s: ReviewSnapshot, date: LocalDate): PlanBrief? =
        s.plans.filter { it.date > date }.minByOrNull { it.date }

    /**
     * Like planOn, but also skips a plan finished on date, so it stops prompting that day.
     */
    fun pendingPlan(s: ReviewSnapshot, date: LocalDate): PlanBrief? =
        s.plans.filter { it.date > date && it.finishedOn != date }.minByOrNull { it.date }

    fun date(now: Long, zone: TimeZone): LocalDate =
        Instant.fromEpochMilliseconds(now).toLocalDateTime(zone).date

    /**
     * Returns null when the snapshot has no forecast entry for the current local date.
     */
    fun today(s: ReviewSnapshot, now: Long, zone: TimeZone): ForecastDay? {
        val date = date(now, zone)
        return s.days.firstOrNull { it.date == date }
    }
}
