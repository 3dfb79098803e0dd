package com.mitafen.privera.core.quiz

import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Spaced-repetition logic.
 *
 * A correct answer advances the question one box on the 0/1/3/7/16/35-day
 * ladder; a mistake sends it back to box zero, due right away. Intervals are
 * counted in calendar days from the start of the day.
 */
object Repetition {
    /** Days until next review, by box (0..5). */
    val INTERVAL_DAYS: List<Int> = listOf(0, 1, 3, 7, 16, 35)

    const val TOP_BOX = 5

    /**
     * Schedule after an answer. [prev] is null for a never-seen question.
     *
     * A correct answer on a question that is *not* due yet (practice before the
     * next interval has elapsed) leaves the schedule untouched: it must not be
     * moved up a box early.
     */
    fun next(prev: Schedule?, correct: Boolean, now: Long, zone: TimeZone): Schedule {
        // dueAt = now is before the start of tomorrow, so the question is due at once.
        if (!correct) return Schedule(box = 0, dueAt = now)
        // A dueAt at or after the start of tomorrow means not yet due. A box-0 question always
        // advances.
        if (prev != null && prev.box > 0 && prev.dueAt >= dueBefore(now, zone)) return prev
        // Capped at TOP_BOX. A never-seen question goes to box 1, due at the start of tomorrow. A
        // due box-2 question goes to box 3, due at the start of the day seven days on.
        val box = minOf((prev?.box ?: 0) + 1, TOP_BOX)
        return Schedule(box = box, dueAt = startOfDay(now, zone, INTERVAL_DAYS[box]))
    }

    /** A question is due when it is scheduled before the start of tomorrow. */
    fun dueBefore(now: Long, zone: TimeZone): Long = startOfDay(now, zone, plusDays = 1)

    /** Due-count buckets against the current time. */
    fun outlook(dueAts: List<Long>, now: Long, zone: TimeZone): ReviewOutlook {
        // week runs from tomorrow through the seventh day ahead, so it includes tomorrow's count.
        // Overdue items count only in today.
        val t1 = dueBefore(now, zone)
        val t2 = startOfDay(now, zone, plusDays = 2)
        val t8 = startOfDay(now, zone, plusDays = 8)
        return ReviewOutlook(
            today = dueAts.count { it < t1 },
            tomorrow = dueAts.count { it >= t1 && it < t2 },
            week = dueAts.count { it >= t1 && it < t8 },
        )
    }

    /**
     * Start of the local day containing [millis] plus [plusDays]. Calendar
     * arithmetic (not 24-hour chunks), so a day always begins at its local
     * start even across a DST switch.
     */
    internal fun startOfDay(millis: Long, zone: TimeZone, plusDays: Int): Long = Instant.fromEpochMilliseconds(millis)
        .toLocalDateTime(zone)
        .date
        .plus(DatePeriod(days = plusDays))
        .atStartOfDayIn(zone)
        .toEpochMilliseconds()
}
