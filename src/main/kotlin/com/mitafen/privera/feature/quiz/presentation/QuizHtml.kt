/*
 * Turns quiz state into HTML strings for the quiz widget, with one string builder per call and no
 * shared state. `body` picks the markup from the current phase. A question goes either to the
 * self-graded solution layout or to the choice and typed layout. That second layout compares the
 * right option numbers with the chosen ones, and for digit answers it uses `PositionalAnswer` to
 * build a comparison table. Summary and article-footer markup, and Russian plural words for
 * counts, complete the set.
 */
package com.mitafen.privera.feature.quiz.presentation

import com.mitafen.privera.core.model.Criterion
import com.mitafen.privera.core.model.Question
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.model.QuizItem
import com.mitafen.privera.core.model.QuizSummary

/**
 * HTML for the quiz widget. Single-choice options are links that hand the
 * choice back to the app.
 */
object QuizHtml {

    /**
     * The ampersand must be replaced first; otherwise the "&" inside "&lt;" and the other entities
     * would be escaped a second time, so "<" would come out as "&amp;lt;".
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    /**
     * Returns null while loading, and also in any question phase when there is no current item.
     * The finished phase builds its summary from the state's correct count, the size of `items`,
     * the mistakes and the solution points.
     */
    fun body(state: QuizContract.State): String? {
        val item = state.current
        return when (val phase = state.phase) {
            QuizContract.Phase.Loading -> null
            QuizContract.Phase.Empty -> "<p>Вопросов пока нет.</p>"
            QuizContract.Phase.Asking ->
                item?.let { question(it, answered = null, state.showTheory) }
            QuizContract.Phase.Revealed ->
                item?.let { question(it, answered = null, state.showTheory, revealed = true) }
            is QuizContract.Phase.Answered ->
                item?.let { question(it, answered = phase, state.showTheory) }
            QuizContract.Phase.Finished ->
                summary(
                    state.correctCount,
                    state.items.size,
                    state.mistakes,
                    state.solutionPoints,
                )
        }
    }

    /**
     * The `revealed` flag affects only solution questions; the choice and typed layout never
     * receives it.
     */
    fun question(
        item: QuizItem,
        answered: QuizContract.Phase.Answered?,
        showTheory: Boolean,
        revealed: Boolean = false,
    ): String {
        if (item.question.kind == QuestionKind.SOLUTION) {
            return solution(item, answered, showTheory, revealed)
        }
        return choiceOrTyped(item, answered, showTheory)
    }

    private fun choiceOrTyped(
        item: QuizItem,
        answered: QuizContract.Phase.Answered?,
        showTheory: Boolean,
    ): String {
        val q = item.question

        // Which options are right and which the reader chose, so a wrong
        // answer can show both.
        val correct = rightOptions(q.kind, q.answers)
        // Before an answer exists, `chosen` is empty, so no option can be marked as wrong.
        val chosen = answered?.let { chosenOptions(q.kind, it.given) }.orEmpty()

        val html = StringBuilder()
        html.append("<div class=\"quiz\">")
        html.append("<div class=\"quiz-stem\">").append(q.stemHtml).append("</div>")

        // After answering, the right options and the wrongly chosen ones are marked.
        if (q.options.isNotEmpty()) {
            html.append("<ol class=\"quiz-options\">")
            q.options.forEachIndexed { index, text ->
                val number = (index + 1).toString()
                html.append("<li>")
                // Only unanswered single-choice questions get clickable links. Unanswered
                // multiple-choice and typed options are drawn as plain divs with no marker class.
                if (answered == null && q.kind == QuestionKind.SINGLE) {
                    // The link hands the choice back to the app.
                    html.append("<a class=\"quiz-option\" href=\"")
                        .append("https://quiz.invalid/").append("choose/").append(number)
                        .append("\">").append(text).append("</a>")
                } else {
                    // A right option takes precedence over being chosen, so a chosen right option
                    // is marked right. For example, with right options {1,2,4} and chosen options
                    // {2,3}, options 1, 2 and 4 get quiz-right and option 3 gets quiz-wrong.
                    val name = when {
                        answered == null -> ""
                        number in correct -> " quiz-right"
                        number in chosen -> " quiz-wrong"
                        else -> ""
                    }
                    html.append("<div class=\"quiz-option$name\">").append(text).append("</div>")
                }
                html.append("</li>")
            }
            html.append("</ol>")
        }

        if (answered != null) {
            if (answered.correct) {
                html.append("<p class=\"quiz-verdict quiz-right\">Верно</p>")
            } else if (answered.skipped) {
                html.append("<p class=\"quiz-verdict quiz-wrong\">Без ответа")
                if (q.kind != QuestionKind.SINGLE) {
                    html.append(". Верный ответ — ").append(escape(q.answers.firstOrNull().orEmpty()))
                }
                html.append("</p>")
            } else {
                // A positional answer is shown digit by digit against the right one.
                val labels = PositionalAnswer.labels(item)
                    ?.takeIf { PositionalAnswer.isDigits(answered.given) }
                html.append("<p class=\"quiz-verdict quiz-wrong\">Неверно")
                if (labels != null) {
                    // `single()` throws unless the question has exactly one answer string, so
                    // every positional item must be keyed with exactly one answer.
                    val cmp = PositionalAnswer.compare(answered.given, q.answers.single())
                    // The paragraph is closed here, before the table is appended, because a table
                    // cannot sit inside a paragraph.
                    html.append(": совпало ").append(cmp.matched).append(" из ")
                        .append(labels.size).append(' ').append(positionsWord(labels.size))
                        .append("</p>")
                    appendPositions(html, labels, cmp)
                } else {
                    if (q.kind != QuestionKind.SINGLE) {
                        html.append(". Ваш ответ — ").append(escape(answered.given))
                            .append(", верный — ").append(escape(q.answers.firstOrNull().orEmpty()))
                    }
                    html.append("</p>")
                }
            }
            // The explanation and the theory link appear only once an answer exists.
            html.append("<div class=\"quiz-explanation\">").append(q.explanationHtml).append("</div>")
            if (showTheory) {
                html.append("<p class=\"quiz-theory\"><a href=\"").append("https://article.invalid/")
                    .append(item.articleId).append("\">Теория: ")
                    .append(escape(item.articleTitle)).append("</a></p>")
            }
        }
        html.append("</div>")
        return html.toString()
    }

    private fun appendPositions(
        html: StringBuilder,
        labels: List<String>,
        cmp: PositionalAnswer.Comparison,
    ) {
        // The first header cell is empty so that the row captions below line up with the column
        // labels.
        html.append("<table class=\"quiz-positions\"><thead><tr><th></th>")
        labels.forEach { html.append("<th>").append(it).append("</th>") }
        html.append("</tr></thead><tbody><tr><th>ваш</th>")
        cmp.positions.forEach {
            // A position with no given digit is shown as a dash.
            val shown = it.given ?: "—"
            val name = if (it.matches) "quiz-same" else "quiz-wrong"
            html.append("<td class=\"").append(name).append("\">")
                .append("<span>").append(shown).append("</span></td>")
        }
        html.append("</tr><tr><th>верный</th>")
        cmp.positions.forEach {
            // A matching position is styled quiz-same in both rows. A mismatched position is
            // quiz-wrong in the reader's row and quiz-right in the row with the right answer.
            val name = if (it.matches) "quiz-same" else "quiz-right"
            html.append("<td class=\"").append(name).append("\">")
                .append("<span>").append(it.right).append("</span></td>")
        }
        html.append("</tr></tbody></table>")
        if (cmp.extra.isNotEmpty()) {
            // The wording switches to the plural when there is more than one extra digit.
            val word = if (cmp.extra.size > 1) "лишние цифры" else "лишняя цифра"
            html.append("<p class=\"quiz-extra\">").append(word).append(": ")
                .append(cmp.extra.joinToString(", ")).append("</p>")
        }
        if (cmp.hadSeparators) {
            html.append("<p class=\"quiz-extra\">цифры пишут подряд, без запятых</p>")
        }
    }

    /**
     * A self-graded question: the reader's own score is shown together with
     * the grading criteria.
     */
    private fun solution(
        item: QuizItem,
        answered: QuizContract.Phase.Answered?,
        showTheory: Boolean,
        revealed: Boolean,
    ): String {
        val q = item.question
        val html = StringBuilder()
        html.append("<div class=\"quiz\">")
        html.append("<div class=\"quiz-stem\">").append(q.stemHtml).append("</div>")

        if (answered != null) {
            // The verdict colour comes from `answered.correct`, while the score text is the
            // reader's own input, escaped.
            val name = if (answered.correct) "quiz-right" else "quiz-wrong"
            html.append("<p class=\"quiz-verdict $name\">Ваша оценка: ")
                .append(escape(answered.given)).append(" из ").append(q.maxPoints).append(' ')
                .append(pointsOutOfWord(q.maxPoints)).append("</p>")
        }

        // The criteria show either when revealed before answering or after answering.
        if (revealed || answered != null) {
            html.append("<div class=\"quiz-explanation\">").append(q.explanationHtml).append("</div>")
            html.append("<div class=\"quiz-criteria\">")
                .append("<p>Критерии оценивания</p><ul>")
            q.criteria.forEach {
                html.append("<li><b>").append(it.points).append(' ')
                    .append(pointsWord(it.points)).append("</b> — ").append(it.html).append("</li>")
            }
            html.append("</ul></div>")
        }

        // Unlike the criteria, the theory link needs an answer; revealing alone does not add it.
        if (answered != null && showTheory) {
            html.append("<p class=\"quiz-theory\"><a href=\"").append("https://article.invalid/")
                .append(item.articleId).append("\">Теория: ")
                .append(escape(item.articleTitle)).append("</a></p>")
        }
        html.append("</div>")
        return html.toString()
    }

    /** "2 балла" but "5 баллов", as a point count is read in Russian. */
    private fun pointsWord(n: Int): String {
        // For example, 1 and 21 give "балл" but 11 gives "баллов". Then 2 to 4 and 22 give
        // "балла", while 12 to 14 fall through to "баллов".
        if (n % 10 == 1 && n % 100 != 11) return "балл"
        if (n % 10 in 2..4 && n % 100 !in 12..14) return "балла"
        return "баллов"
    }

    /**
     * This is the form used after "из". For example, "из 1 балла" and "из 21 балла", but "из 5
     * баллов" and "из 11 баллов".
     */
    private fun pointsOutOfWord(n: Int): String =
        if (n % 10 == 1 && n % 100 != 11) "балла" else "баллов"

    /** Which word follows "совпало N из N". */
    fun positionsWord(n: Int): String =
        if (n % 10 == 1 && n % 100 != 11) "позиции" else "позиций"

    /**
     * `total` is used only for display; nothing checks that it is at least `correct`.
     */
    fun summary(
        correct: Int,
        total: Int,
        mistakes: List<QuizItem>,
        points: Pair<Int, Int>? = null,
    ): String {
        val html = StringBuilder()
        html.append("<div class=\"quiz\">")
        // For example, 7 correct out of 10 items renders as "7 из 10".
        html.append("<p class=\"quiz-score\">").append(correct).append(" из ").append(total).append("</p>")
        if (points != null) {
            // Points from solution questions are shown on their own line.
            val (scored, max) = points
            html.append("<p class=\"quiz-points\">Баллы за развёрнутые задания: ")
                .append(scored).append(" из ").append(max).append("</p>")
        }
        // With an empty mistake list, a single success line replaces the list.
        if (mistakes.isEmpty()) {
            html.append("<p>Все ответы верные.</p>")
        } else {
            html.append("<p>Ошибки:</p><ol class=\"quiz-mistakes\">")
            for (m in mistakes) {
                html.append("<li>").append(m.question.stemHtml).append("</li>")
            }
            html.append("</ol>")
        }
        html.append("</div>")
        return html.toString()
    }

    /**
     * The quiz link under an article: the question count, or the score once
     * something has been answered.
     */
    fun articleFooter(articleId: String, summary: QuizSummary): String {
        // Before any answer the footer shows the question count, for example 3 gives "3 вопроса".
        // After that it shows the correct count out of the total, for example "2 из 3".
        val label = if (summary.answered == 0) {
            "${summary.total} ${questionsWord(summary.total)}"
        } else {
            "${summary.correct} из ${summary.total}"
        }
        return "<p class=\"quiz-footer\">" +
            "<a href=\"https://quiz.invalid/article/$articleId\">Проверь себя — $label</a></p>"
    }

    /**
     * This follows the same rules as `pointsWord`. For example, 1 gives "вопрос", 3 gives
     * "вопроса", and 11 or 25 give "вопросов".
     */
    fun questionsWord(n: Int): String = when {
        n % 10 == 1 && n % 100 != 11 -> "вопрос"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "вопроса"
        else -> "вопросов"
    }

    /**
     * For single choice only the first answer counts as right. For multiple choice the first
     * answer string is split into one key per character, so "124" becomes {"1","2","4"}. Other
     * kinds get no marks at all.
     */
    private fun rightOptions(kind: QuestionKind, answers: List<String>): Set<String> = when (kind) {
        QuestionKind.SINGLE -> answers.take(1).toSet()
        // Keyed as one string of positions, e.g. "124".
        QuestionKind.MULTIPLE -> answers.firstOrNull().orEmpty().map { it.toString() }.toSet()
        else -> emptySet()
    }

    private fun chosenOptions(kind: QuestionKind, given: String): Set<String> = when (kind) {
        // The given text is used as it stands, so it must equal the option number string for the
        // wrong mark to apply.
        QuestionKind.SINGLE -> setOf(given)
        // Anything that is not a digit is dropped, so an input such as "1, 3" becomes {"1","3"}.
        QuestionKind.MULTIPLE -> given.filter { it in '0'..'9' }.map { it.toString() }.toSet()
        else -> emptySet()
    }
}
