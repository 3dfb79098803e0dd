package com.mitafen.privera.feature.variant.presentation

import com.mitafen.privera.core.exam.ExamFormat
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.exam.SavedVariant
import com.mitafen.privera.core.exam.VariantRecord

/**
 * Текст шапки входа в вариант — чистая функция без зависимостей от
 * Compose и Android.
 */
object VariantEntryText {

    /**
     * @param format открываемый формат — из него берутся время и число
     * заданий;
     * @param live сохранённая попытка или `null`;
     * @param last прошлая попытка или `null`;
     * @param now текущее время.
     */
    fun of(
        format: ExamFormat,
        live: SavedVariant?,
        last: VariantRecord?,
        now: Long,
    ): Lines {
        /*
         * Попытка того же формата определяет кнопку; попытка другого
         * формата выводится отдельной строкой.
         */
        val own = live?.takeIf { it.subject == format.subject && it.exam == format.exam }
        // An attempt of the same format goes to own and any other goes to other, so at most one of
        // them is set.
        val other = if (own == null) live else null
        // The last-attempt part is added only when last is present.
        val base = "${format.durationText} · ${format.tasks.size} ${VariantHtml.tasksWord(format.tasks.size)}" +
            (last?.let { " · прошлый раз ${it.points} из ${it.max}" } ?: "")

        val (headline, supporting) = when {
            own == null -> "Вариант целиком" to base
            // This is checked before the deadline, so a finished attempt offers grading even with
            // time left.
            own.finishedAt != null -> "Оценить решения" to base
            // A deadline equal to now already counts as expired.
            own.deadline > now ->
                "Продолжить вариант" to "осталось ${clockText(own.deadline - now)}"
            else -> "Время вышло — посмотреть итог" to base
        }

        return Lines(
            headline = headline,
            supporting = supporting,
            other = other?.let { otherLine(it, now) },
        )
    }

    data class Lines(
        /** Заголовок. */
        val headline: String,
        /** Подпись под заголовком. */
        val supporting: String,
        /** Строка о попытке другого формата, если она есть; иначе null. */
        val other: String?,
    )

    private fun otherLine(variant: SavedVariant, now: Long): String {
        val title = ExamFormats.title(variant.subject, variant.exam)
        return when {
            // A finished attempt whose solutions are not graded is still shown as not finished.
            variant.finishedAt != null ->
                "Не закончен вариант $title · решения не оценены"
            variant.deadline > now ->
                "Идёт вариант $title · осталось ${clockText(variant.deadline - now)}"
            else -> "Не закончен вариант $title · время вышло"
        }
    }
}
