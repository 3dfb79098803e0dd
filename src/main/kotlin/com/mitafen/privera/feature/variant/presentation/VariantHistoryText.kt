package com.mitafen.privera.feature.variant.presentation

import com.mitafen.privera.core.exam.ExamFormat
import com.mitafen.privera.core.exam.TaskScore
import com.mitafen.privera.core.exam.VariantRecord
import com.mitafen.privera.core.exam.durationText
import com.mitafen.privera.core.plan.PlanText
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Тексты журнала вариантов — чистые функции. Пустая история даёт `null`
 * или пустую строку.
 */
internal object VariantHistoryText {

    /** Две строки записи журнала: заголовок и подпись. */
    data class Lines(val title: String, val supporting: String)

    /**
     * Сводка истории в две строки: число вариантов, затем лучший результат и
     * изменение последнего варианта к прошлому.
     */
    fun entry(records: List<VariantRecord>, zone: TimeZone): Lines? {
        /**
         * Records are treated as newest first: index 0 is the last variant and index 1 the one
         * before it.
         */
        val last = records.firstOrNull() ?: return null
        val title = "${records.size} ${variantsWord(records.size)}"
        if (records.size == 1) {
            return Lines(title, "${last.points} из ${last.max} · ${date(last.finishedAt, zone)}")
        }
        /**
         * Non-null because records has at least two entries here.
         */
        val best = best(records)!!
        val change = delta(records)?.let { d ->
            if (d == 0) "как в прошлый раз" else "${signed(d)} к прошлому"
        }
        /**
         * The change is dropped when delta is null, that is, when the maxima differ.
         */
        val supporting = listOfNotNull("лучший ${best.points} из ${best.max}", change)
            .joinToString(" · ")
        return Lines(title, supporting)
    }

    /** Текст о последнем и лучшем результате. */
    fun summary(records: List<VariantRecord>, zone: TimeZone): String {
        val last = records.firstOrNull() ?: return ""
        if (records.size == 1) {
            return "Пока один вариант — ${last.points} из ${last.max}. " +
                "Решите следующий, и здесь станет видно, как меняется балл."
        }
        val change = delta(records)
        val head = "Последний — ${last.points} из ${last.max}" + when {
            change == null -> "."
            change > 0 -> ", на $change ${PlanText.points(change)} больше прошлого."
            change < 0 -> ", на ${-change} ${PlanText.points(-change)} меньше прошлого."
            else -> ", столько же, сколько в прошлый раз."
        }
        val best = best(records)!!
        val tail = when {
            // A different record can win the tie on finishedAt, so an equal score and max still
            // count as the last one being the best.
            best === last || (best.points == last.points && best.max == last.max) ->
                " Это лучший результат."
            else -> " Лучший — ${best.points} из ${best.max}, ${date(best.finishedAt, zone)}."
        }
        return head + tail
    }

    /**
     * Строка сравнения с прошлым вариантом. `null`, если прошлого варианта нет
     * или это тот же вариант.
     *
     * При разных максимумах разница в баллах не показывается.
     */
    fun comparison(previous: VariantRecord?, points: Int, max: Int, finishedAt: Long?): String? {
        if (previous == null) return null
        // The same finish time means previous is the variant being shown, so there is nothing to
        // compare.
        if (finishedAt != null && previous.finishedAt == finishedAt) return null
        val prev = "Прошлый вариант — ${previous.points} из ${previous.max}"
        // Points out of different maxima are not comparable, so only the previous score is shown.
        if (previous.max != max) return "$prev."
        val d = points - previous.points
        return when {
            d > 0 -> "$prev, сейчас на $d ${PlanText.points(d)} больше."
            d < 0 -> "$prev, сейчас на ${-d} ${PlanText.points(-d)} меньше."
            else -> "$prev, сейчас столько же."
        }
    }

    /** «26 из 30 — «4»», курсы — через «·». */
    fun title(record: VariantRecord, format: ExamFormat?): String {
        val mark = record.mark(format)?.let { " — «$it»" }
        val courses = record.courses(format).takeIf { it.isNotEmpty() }
            ?.joinToString(separator = " · ", prefix = " — ") { "«${it.mark}»" }
        // A mark takes precedence over the course marks.
        return "${record.points} из ${record.max}${mark ?: courses ?: ""}"
    }

    /** Дата и время окончания; время решения — только если оно записано. */
    fun meta(record: VariantRecord, zone: TimeZone): String {
        val at = local(record.finishedAt, zone)
        // The hour is not padded but the minute is, so the result looks like "9:05".
        val time = "${at.hour}:${at.minute.toString().padStart(2, '0')}"
        val spent = record.minutes?.let { " · решали ${durationText(it)}" }.orEmpty()
        return "${PlanText.date(at.date)}, $time$spent"
    }

    /**
     * Заметка о заданиях, где потеряно больше всего баллов (не больше трёх).
     * `null`, если разбора по заданиям нет.
     */
    fun losses(record: VariantRecord): String? {
        if (record.tasks.isEmpty()) return null
        // Tasks are ordered by points lost, with ties by lower task number. Losing 3, 1 and 3 on
        // tasks 7, 2 and 4 gives "4, 7 и 2".
        val lost = record.tasks.filter { it.points < it.max }
            .sortedWith(compareByDescending<TaskScore> { it.max - it.points }.thenBy { it.number })
            .take(3)
        if (lost.isEmpty()) return "Все задания — на полный балл."
        val numbers = lost.map { it.number.toString() }
        val list = if (numbers.size == 1) numbers[0]
        else numbers.dropLast(1).joinToString(", ") + " и " + numbers.last()
        return if (lost.size == 1) "Баллы потеряны на задании $list." else "Больше всего баллов потеряно на заданиях $list."
    }

    /** Подпись оси точки графика: «12.03». */
    fun axisDate(millis: Long, zone: TimeZone): String {
        val d = local(millis, zone).date
        // The month ordinal starts at 0, hence the +1. The day is not padded, as in "5.03".
        return "${d.day}.${(d.month.ordinal + 1).toString().padStart(2, '0')}"
    }

    /** Подпись графика целиком для читалки экрана: баллы вариантов в хронологическом порядке. */
    fun chartDescription(chronological: List<VariantRecord>): String =
        "Баллы вариантов по порядку: " + chronological.joinToString(separator = ", ") { "${it.points} из ${it.max}" }

    /** 1 — вариант, 2–4 — варианта, 5–20 — вариантов, дальше по последней цифре. */
    fun variantsWord(n: Int): String = when {
        // This check must come before the last-digit checks: 11–14 and 111–114 take "вариантов",
        // while 21 takes "вариант".
        n % 100 in 11..14 -> "вариантов"
        n % 10 == 1 -> "вариант"
        n % 10 in 2..4 -> "варианта"
        else -> "вариантов"
    }

    /**
     * Ranks by share of the maximum, so 26 of 30 (about 0.87) beats 40 of 50 (0.8). A max of 0 is
     * divided as 1 to avoid dividing by zero. Equal shares go to the later finishedAt.
     */
    private fun best(records: List<VariantRecord>): VariantRecord? =
        records.maxWithOrNull(compareBy<VariantRecord> { it.points.toDouble() / it.max.coerceAtLeast(1) }.thenBy { it.finishedAt })

    /** Дельта к предыдущему варианту; `null`, когда максимумы не равны. */
    fun delta(records: List<VariantRecord>): Int? {
        val last = records.getOrNull(0) ?: return null
        val prev = records.getOrNull(1) ?: return null
        return if (last.max == prev.max) last.points - prev.points else null
    }

    /**
     * The minus is the typographic sign, not a hyphen.
     */
    private fun signed(n: Int): String = if (n > 0) "+$n" else "−${-n}"

    private fun date(millis: Long, zone: TimeZone): String = PlanText.dayMonth(local(millis, zone).date)

    private fun local(millis: Long, zone: TimeZone) =
        Instant.fromEpochMilliseconds(millis).toLocalDateTime(zone)
}
