package com.mitafen.privera.core.quiz

import com.mitafen.privera.core.model.Subject
import java.util.Locale
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Upcoming-reviews forecast.
 *
 * A review is assigned to a day bucket by its due date against calendar-day
 * boundaries from the current time, and counted by subject. Overdue reviews
 * fall into today's bucket; reviews due beyond the horizon are not counted.
 */
object ReviewForecast {
    /** How many days ahead to count. */
    const val HORIZON_DAYS = 14

    /**
     * @param subjects known subjects, in display order; a subject with nothing
     *   due by a given day is left out of that day.
     */
    fun build(
        due: List<DueItem>,
        subjects: List<Subject>,
        now: Long,
        zone: TimeZone,
    ): ReviewForecastResult {
        val today = Instant.fromEpochMilliseconds(now).toLocalDateTime(zone).date

        // End of each of the next HORIZON_DAYS calendar days, starting with today.
        val ends: List<Long> = List(HORIZON_DAYS) { Repetition.startOfDay(now, zone, it + 1) }

        // Questions falling due on each day; overdue ones go to today.
        val perDay: List<HashMap<String, Int>> = List(HORIZON_DAYS) { HashMap() }
        for (item in due) {
            // ends ascend, so the first end after dueAt marks its day. Overdue items get 0, and
            // items past the horizon get -1. E.g. with now on day D and dueAt at D+1 09:00, the
            // index is 1.
            val i = ends.indexOfFirst { item.dueAt < it }
            if (i < 0) continue
            perDay[i].addCount(item.subjectSlug, 1)
        }

        // Running cumulative sum: "by day N" = questions due on or before that day.
        val running = HashMap<String, Int>()
        // map visits i in ascending order, so running holds the totals for days 0..i.
        val days = (0 until HORIZON_DAYS).map { i ->
            perDay[i].forEach { (slug, n) -> running.addCount(slug, n) }
            // Slugs missing from subjects are counted nowhere, not even in total. Locale.ROOT
            // keeps lowercasing independent of the device locale.
            val bySubject = subjects.mapNotNull { s -> running[s.slug]?.let { SubjectCount(s.title.lowercase(Locale.ROOT), it) } }
            ForecastDay(
                date = today.plus(DatePeriod(days = i)),
                total = bySubject.sumOf { it.count },
                bySubject = bySubject,
            )
        }
        return ReviewForecastResult(now, days)
    }

    private fun HashMap<String, Int>.addCount(slug: String, n: Int) {
        this[slug] = (this[slug] ?: 0) + n
    }
}
