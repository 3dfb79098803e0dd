package com.mitafen.privera.core.plan

import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.serialization.Serializable

/** Plan for one exam; [date] holds the exam day as an ISO date string. */
@Serializable
data class ExamPlan(
    val subject: String,
    val exam: String,
    val date: String,
    val target: Int,
    val day: String = "",
    val picks: List<Int> = emptyList(),
    val previous: List<Int> = emptyList(),
    val review: Int = 0,
) {
    /**
     * Parses again on every access and throws if the date is not ISO yyyy-MM-dd.
     */
    val examDate: LocalDate get() = LocalDate.parse(date)

    /**
     * Counts calendar days from today, so it is zero on exam day and negative once the exam has
     * passed.
     */
    fun daysLeft(today: LocalDate): Int = today.daysUntil(examDate)
}
