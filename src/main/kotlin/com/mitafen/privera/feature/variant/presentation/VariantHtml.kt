/*
 * Builds HTML strings for the three stages of an exam run: a start page from an ExamFormat, one
 * page per task from a QuizItem and the current answer, and a results page from graded Row values.
 * Every page is one string wrapped in a div with class quiz. Tappable elements are links to
 * quiz.invalid/choose/N, carrying N as a number. The plural helpers pick the Russian noun form
 * from a count.
 */
package com.mitafen.privera.feature.variant.presentation

import com.mitafen.privera.core.exam.ExamFormat
import com.mitafen.privera.core.exam.durationText
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.model.QuizItem

/**
 * HTML rendering for exam-mode screens: the start page describing the
 * format, a single task, and the results with the mark.
 *
 * All markup sits inside `.quiz`.
 */
object VariantHtml {

    /** The start page: exam name, duration, task count, maximum score and the rules. */
    fun intro(format: ExamFormat): String = buildString {
        append("<div class=\"quiz\">")
        append("<p class=\"quiz-score\">${format.exam}</p>")
        // Task count and maximum are both followed by a noun form chosen from the same number.
        append("<p>${format.durationText} · ${format.tasks.size} ${tasksWord(format.tasks.size)} · до ${format.max} ${pointsWord(format.max)}</p>")
        append(
            "<p>По одному заданию на каждый номер. Ответы можно менять, а верно или нет, станет ",
            "видно только после завершения. Время идёт по часам, даже если выйти из приложения; ",
            "когда оно истечёт, вариант завершится сам.</p>",
        )
        // The note appears only when the format supplies one.
        format.missing?.let { append("<p>$it</p>") }
        append("</div>")
    }

    /**
     * Renders one task; answer is the stored choice as a one-based option number in text, or null
     * when nothing is chosen.
     */
    fun task(item: QuizItem, answer: String?): String = buildString {
        val question = item.question
        append("<div class=\"quiz\">")
        append("<div class=\"quiz-stem\">${question.stemHtml}</div>")
        if (question.options.isNotEmpty()) {
            append("<ol class=\"quiz-options\">")
            question.options.forEachIndexed { index, text ->
                val key = (index + 1).toString()
                // Only SINGLE questions are highlighted, when the stored answer equals this
                // option's key; other kinds always get an empty class suffix.
                val cls = if (question.kind == QuestionKind.SINGLE && key == answer) " quiz-chosen" else ""
                append("<li>")
                // SINGLE options become choose links, while other kinds show their options as
                // plain text without links.
                if (question.kind == QuestionKind.SINGLE) {
                    append("<a class=\"quiz-option$cls\" href=\"https://quiz.invalid/choose/$key\">$text</a>")
                } else {
                    append("<div class=\"quiz-option$cls\">$text</div>")
                }
                append("</li>")
            }
            append("</ol>")
        }
        // Solution tasks get no input here; the note defers self-grading until the run is
        // finished.
        if (question.kind == QuestionKind.SOLUTION) {
            append(
                "<p class=\"quiz-points\">Решите на черновике. Эталон и критерии откроются ",
                "после завершения — тогда поставите себе балл.</p>",
            )
        }
        append("</div>")
    }

    /**
     * One graded line of the answer sheet; given is null when the task was left unanswered.
     */
    data class Row(val number: Int, val given: String?, val right: String, val points: Int, val max: Int)

    /**
     * The completion summary: the primary score, each course's result,
     * the time spent, and the answer sheet — numbers stay tappable.
     */
    fun results(
        format: ExamFormat,
        rows: List<Row>,
        minutesSpent: Int,
        comparison: String? = null,
    ): String = buildString {
        /**
         * The primary score is the plain sum of points over all rows.
         */
        val total = rows.sumOf { it.points }
        append("<div class=\"quiz\">")
        append("<p class=\"quiz-score\">$total из ${format.max}</p>")
        append("<p>Первичный балл за вариант")
        /**
         * The KIM total is added only when the variant's maximum is below it.
         */
        if (format.max < format.kimMax) append(", в КИМ всего ${format.kimMax}")
        /**
         * The overall mark is omitted when format.mark returns null for this total.
         */
        format.mark(total)?.let { append(" — отметка «$it»") }
        append(". Решали ${durationText(minutesSpent)}.</p>")
        for (course in format.courses) {
            // A course's score counts only rows whose task number is in that course's numbers.
            val points = rows.filter { it.number in course.numbers }.sumOf { it.points }
            append("<p>${course.title} — $points из ${format.max(course)}, отметка «${course.mark(points)}»</p>")
        }
        comparison?.let { append("<p>${escape(it)}</p>") }
        append("<table><thead><tr><th>№</th><th>Ваш ответ</th><th>Верный</th><th>Баллы</th></tr></thead><tbody>")
        /**
         * The link target is the row's one-based position in rows, while the visible text is
         * row.number.
         */
        rows.forEachIndexed { i, row ->
            val given = row.given ?: "—"
            append(
                "<tr><td><a href=\"https://quiz.invalid/choose/${i + 1}\">${row.number}</a></td>",
                "<td>${escape(given)}</td><td>${escape(row.right)}</td><td>${row.points} / ${row.max}</td></tr>",
            )
        }
        append("</tbody></table>")
        append("<p>Нажмите на номер, чтобы открыть задание с пояснением.</p>")
        append("</div>")
    }

    /**
     * Used for a partially scored task, for example 1 of 2 points.
     */
    fun partial(points: Int, max: Int): String =
        "<p class=\"quiz-points\">Частично: $points из $max ${pointsWord(max)}</p>"

    fun ungraded(): String =
        "<p class=\"quiz-points\">Не оценено — за решение 0 баллов</p>"

    internal fun tasksWord(n: Int) = plural(n, "задание", "задания", "заданий")

    /**
     * Picks between two forms by the last digits, so 1 and 21 get the first and 11 gets the
     * second.
     */
    private fun pointsWord(n: Int) = if (n % 10 == 1 && n % 100 != 11) "балла" else "баллов"

    /**
     * Standard three-way choice: 1 and 21 take one, 2 to 4 and 22 take few, 12 to 14 and 5 take
     * many.
     */
    private fun plural(n: Int, one: String, few: String, many: String): String = when {
        n % 10 == 1 && n % 100 != 11 -> one
        n % 10 in 2..4 && n % 100 !in 12..14 -> few
        else -> many
    }

    /**
     * The ampersand is replaced first so that entities produced by the later replacements are not
     * escaped a second time.
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
