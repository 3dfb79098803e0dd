package com.mitafen.privera.feature.catalog.presentation

import com.mitafen.privera.core.model.Subject
import com.mitafen.privera.core.quiz.ReviewOutlook
import com.mitafen.privera.feature.quiz.presentation.QuizHtml

/**
 * Тексты вокруг повторения, видимые на экране.
 */
object ReviewText {

    /** Текст, когда на сегодня повторять нечего. */
    const val EMPTY = "На сегодня всё повторено."

    /** Подпись к числу вопросов на сегодня. */
    const val HOME_LABEL = "Повторить сегодня"

    /** Подпись карточки, когда всё повторено. */
    const val DONE_LABEL = "Повторение"

    /** Итоговая надпись, когда всё повторено. */
    const val DONE_TITLE = "Всё повторено"

    /** Уточнение к итогу. */
    const val DONE_SIDE = "на сегодня"

    /**
     * Число вопросов на сегодня со словом «вопрос» в нужной форме.
     */
    fun homeTitle(count: Int): String = "$count ${QuizHtml.questionsWord(count)}"

    /**
     * Разбивка дня по предметам: предметы без вопросов пропускаются, остальные
     * идут в порядке списка как «название число» и разделяются точкой.
     */
    fun homeBreakdown(subjects: List<Subject>, counts: Map<String, Int>): String =
        subjects
            .filter { (counts[it.slug] ?: 0) > 0 }
            .joinToString(" · ") {
                // getValue cannot throw here: the filter kept only slugs whose count is present
                // and above zero.
                val subject = it.title.lowercase()
                "$subject ${counts.getValue(it.slug)}"
            }

    /**
     * Подпись о ближайших повторениях: «Завтра — 5, за неделю — 29».
     * `null` — если за неделю повторений нет.
     */
    fun ahead(outlook: ReviewOutlook): String? {
        // The week total is checked first, so an empty week gives null whatever tomorrow holds.
        if (outlook.week == 0) return null
        // With nothing tomorrow, the tomorrow part is dropped rather than shown as zero.
        if (outlook.tomorrow == 0) return "За неделю — ${outlook.week} ${QuizHtml.questionsWord(outlook.week)}"
        // Only the week count gets the word, in the form for that count: tomorrow 5 and week 29
        // give "Завтра — 5, за неделю — 29" and the word.
        return "Завтра — ${outlook.tomorrow}, " +
            "за неделю — ${outlook.week} ${QuizHtml.questionsWord(outlook.week)}"
    }
}
