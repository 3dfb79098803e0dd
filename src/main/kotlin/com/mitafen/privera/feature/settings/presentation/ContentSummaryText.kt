/*
 * Builds Russian phrases: counts of subjects and articles with digit grouping and plural forms,
 * plus update and freshness lines whose dates are rendered relative to a given today.
 */
package com.mitafen.privera.feature.settings.presentation

import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

/** Russian phrases describing content counts and freshness. */
object ContentSummaryText {

    fun counts(subjects: Int, articles: Int): String =
        "${grouped(subjects)} ${subjectsWord(subjects)} · ${grouped(articles)} ${articlesWord(articles)}"

    fun freshness(lastDownloaded: LocalDate?, lastCheck: LocalDate?, today: LocalDate): String {
        // Without a download date the phrase says content came with the app; the check date is
        // appended only when present.
        val downloaded = lastDownloaded?.let { "Обновлено ${day(it, today)}" } ?: "Из комплекта приложения"
        val checked = lastCheck?.let { ", проверено ${day(it, today)}" }.orEmpty()
        return downloaded + checked
    }

    /**
     * An empty list falls back to a generic phrase.
     */
    fun updated(subjectTitles: List<String>): String =
        if (subjectTitles.isEmpty()) "Содержимое обновлено"
        else "Обновлено: ${subjectTitles.joinToString(", ")}"

    fun upToDate(lastDownload: LocalDateTime?, subjects: List<String>, today: LocalDate): String {
        if (lastDownload == null) return "Обновлений нет"
        // Hour and minute are zero-padded, so 9 and 5 give 09:05.
        val time = "${lastDownload.hour.toString().padStart(2, '0')}:" +
            lastDownload.minute.toString().padStart(2, '0')
        val what = if (subjects.isEmpty()) "" else ": ${subjects.joinToString(", ")}"
        return "Новых обновлений нет. Последнее пришло ${day(lastDownload.date, today)} в $time$what"
    }

    /**
     * Dates are matched against today and the day before; any other date becomes the day number
     * and genitive month name, with the year only when it differs from today's.
     */
    fun day(date: LocalDate, today: LocalDate): String = when (date) {
        today -> "сегодня"
        today.minus(1, DateTimeUnit.DAY) -> "вчера"
        else -> buildString {
            append(date.day).append(' ').append(MONTHS[date.month.ordinal])
            if (date.year != today.year) append(' ').append(date.year)
        }
    }

    /**
     * Converts epoch milliseconds to a calendar date in the given zone, the device's default
     * unless one is passed.
     */
    fun localDate(millis: Long, zone: TimeZone = TimeZone.currentSystemDefault()): LocalDate =
        localDateTime(millis, zone).date

    fun localDateTime(millis: Long, zone: TimeZone = TimeZone.currentSystemDefault()): LocalDateTime =
        Instant.fromEpochMilliseconds(millis).toLocalDateTime(zone)

    /** Groups digits in thousands with a non-breaking space: 2096 -> "2 096". */
    fun grouped(value: Int): String =
        value.toString().reversed().chunked(3).joinToString("\u00A0").reversed()

    fun subjectsWord(count: Int): String =
        plural(count, "предмет", "предмета", "предметов")

    fun articlesWord(count: Int): String =
        plural(count, "статья", "статьи", "статей")

    /**
     * Russian plural choice by last digits: 21 gives one, 11 and 12 give many, 22 gives few, 25
     * gives many.
     */
    private fun plural(count: Int, one: String, few: String, many: String): String = when {
        count % 10 == 1 && count % 100 != 11 -> one
        count % 10 in 2..4 && count % 100 !in 12..14 -> few
        else -> many
    }

    private val MONTHS = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )
}
