package com.mitafen.privera.core.quiz

import kotlinx.datetime.LocalDate

/**
 * One calendar day of the forecast.
 *
 * @param date the calendar date this bucket covers (local time).
 * @param total total questions due by the end of that day.
 * @param bySubject breakdown by subject, in the same order as the subjects
 *   passed to [ReviewForecast.build].
 */
data class ForecastDay(
    val date: LocalDate,
    val total: Int,
    val bySubject: List<SubjectCount>,
)
