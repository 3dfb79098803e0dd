package com.mitafen.privera.core.exam

import com.mitafen.privera.core.model.Question
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.quiz.AnswerChecker

/**
 * Exam scoring with partial credit: applies the [PartialRule] of each
 * [ExamTaskFormat] where an exact compare alone doesn't capture the score
 * (choice sets, positional digit strings, counted pairs).
 */
object VariantScoring {
    private val PAIR_RULES = setOf(PartialRule.NUMBER_PAIR, PartialRule.TWO_ITEMS)

    private val POSITIONAL_RULES = setOf(
        PartialRule.POSITIONS, PartialRule.POSITIONS_TWO,
        PartialRule.POSITIONS_LENIENT, PartialRule.POSITIONS_TWO_LENIENT,
        PartialRule.POSITIONS_GRADED,
    )

    private val ONE_DIGIT_OFF = setOf(
        PartialRule.POSITIONS_LENIENT, PartialRule.POSITIONS_TWO_LENIENT,
    )

    /**
     * Raw points for a single answer [given]: full [ExamTaskFormat.points]
     * for an exact (or accepted-equivalent) answer, partial credit per
     * [ExamTaskFormat.rule] where the question kind supports it, zero
     * otherwise. A null or blank answer scores zero.
     */
    fun points(
        question: Question,
        given: String?,
        task: ExamTaskFormat,
    ): Int {
        // A null answer is treated like a blank one and scores zero.
        val trimmed = given?.trim() ?: ""
        if (trimmed.isEmpty()) return 0
        // Partial credit is measured against the first accepted answer only. Other accepted
        // answers count only as exact matches.
        val correctAnswer = question.answers.firstOrNull() ?: ""

        // Multi-digit option question: set-based credit instead of all-or-nothing.
        if (question.kind == QuestionKind.MULTIPLE) {
            return choice(correctAnswer, trimmed, task)
        }
        // Positional digit string: full points for the exact string or accepted
        // equivalents; lenient rules also forgive a one-digit omission.
        if (question.kind == QuestionKind.NUMBER &&
            task.rule in POSITIONAL_RULES && isDigits(correctAnswer)
        ) {
            return positions(question, trimmed, task)
        }
        // Two counted items in one word answer.
        if (question.kind == QuestionKind.WORD && task.rule in PAIR_RULES) {
            return pair(question, correctAnswer, trimmed, task)
        }
        // Anything else: full credit on an accepted match, otherwise nothing.
        return if (AnswerChecker.isCorrect(question, trimmed)) task.points else 0
    }

    /**
     * Only ASCII digits pass, and an empty string never counts as digits.
     */
    private fun isDigits(s: String) = s.isNotEmpty() && s.all { it in '0'..'9' }

    /**
     * Positional digit string: exact or any accepted equivalent → full.
     * Otherwise a same-length attempt with at most one (two for the *_TWO
     * rules) mismatched positions → 1 point; graded rule loses a point per
     * mismatch. Lenient rules additionally forgive a single-digit omission
     * or insertion.
     */
    private fun positions(question: Question, given: String, task: ExamTaskFormat): Int {
        val g = given.filterNot { it == ' ' }
        if (!isDigits(g)) return 0
        // Spaces are dropped before matching, so "1 2 3" matches an accepted "123".
        if (question.answers.any { it == g }) return task.points
        // This is never empty here, because points() routes in only when the first answer is all
        // digits.
        val c = question.answers.first()
        // Checked before the length test, since an omission or insertion changes the length by
        // exactly one.
        if (task.rule in ONE_DIGIT_OFF && oneDigitOff(c, g)) return 1
        if (g.length != c.length) return 0
        val wrong = c.indices.count { c[it] != g[it] }
        // Graded: one point off per wrong position, not below zero.
        if (task.rule == PartialRule.POSITIONS_GRADED) return (task.points - wrong).coerceAtLeast(0)
        val allowed = if (task.rule == PartialRule.POSITIONS_TWO ||
            task.rule == PartialRule.POSITIONS_TWO_LENIENT) 2 else 1
        // Partial credit is a flat 1 point whatever task.points is.
        return if (wrong <= allowed) 1 else 0
    }

    /** The short string equals the long one with exactly one digit removed. */
    private fun oneDigitOff(a: String, b: String): Boolean {
        val (shorter, longer) = if (a.length < b.length) a to b else b to a
        if (longer.length - shorter.length != 1) return false
        // E.g. "1234" vs "124": removing index 2 of the longer string yields the shorter.
        return longer.indices.any { longer.removeRange(it, it + 1) == shorter }
    }

    /**
     * Choice of several option digits: exact set → full points; otherwise
     * 1 point when the missing/extra counts fit the rule's tolerance.
     */
    private fun choice(expected: String, given: String, task: ExamTaskFormat): Int {
        val g = given.filterNot { it == ' ' || it == ',' }
        if (!isDigits(g)) return 0
        val keys = expected.toSet()
        val got = g.toSet()
        val missing = (keys - got).size
        // A repeated digit counts as extra. Expected "135" with given "1135" gives missing 0 and
        // extra 1, so no full credit.
        val extra = (got - keys).size + (g.length - got.size) // dup chars count
        if (missing == 0 && extra == 0) return task.points
        val partial = when (task.rule) {
            PartialRule.CHOICE_STRICT -> missing == 1 && extra <= 1
            PartialRule.CHOICE_LENIENT ->
                (missing == 1 && extra <= 1) || (missing == 0 && extra == 1)
            PartialRule.CHOICE_TWO_LENIENT ->
                missing.coerceAtLeast(extra) <= 2 && missing < keys.size
            else -> false
        }
        return if (partial) 1 else 0
    }

    /**
     * Word answers with two counted items: exact → full points; one matching
     * item (or, for [PartialRule.NUMBER_PAIR], both items swapped) → 1 point.
     */
    private fun pair(question: Question, expected: String, given: String, task: ExamTaskFormat): Int {
        val keys = expected.trim().split(Regex("\\s+"))
        val hasDec = keys.any { ',' in it || '.' in it }
        val g = AnswerChecker.items(given, hasDec)
        if (AnswerChecker.isCorrect(question, given)) return task.points
        // None, or more than two given items, earn nothing.
        if (keys.size != 2 || g.isEmpty() || g.size > 2) return 0 // not a pair task
        val eq: (String, String) -> Boolean = AnswerChecker::sameItem
        // E.g. expected "3 5" with given "5 3" scores 1 under NUMBER_PAIR only.
        val reversed = task.rule == PartialRule.NUMBER_PAIR && g.size == 2 &&
                eq(keys[1], g[0]) && eq(keys[0], g[1])
        // Items are compared by position, so a single given item is checked against the first key
        // only.
        val right = g.indices.count { eq(keys[it], g[it]) }
        return if (reversed || right == 1) 1 else 0
    }
}
