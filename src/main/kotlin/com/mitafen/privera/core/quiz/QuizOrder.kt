package com.mitafen.privera.core.quiz

import com.mitafen.privera.core.model.QuizItem
import kotlin.random.Random

/**
 * Question order per mode.
 *
 * Exam: items not answered correctly last time first, then due items from
 * older passes, then the remaining correctly-solved ones.
 */
object QuizOrder {
    const val EXAM_LIMIT = 10

    fun forExam(
        items: List<QuizItem>,
        random: Random,
        limit: Int = EXAM_LIMIT,
    ): List<QuizItem> {
        // Null (never answered) and false both count as pending.
        val (pending, solved) = items.partition { it.lastCorrect != true }
        val (due, rest) = solved.partition { it.due }
        // Each group is shuffled separately so the group order holds, and take() cuts from the
        // tail, so solved items that are not due are dropped first.
        return (pending.shuffled(random) + due.shuffled(random) + rest.shuffled(random))
            .take(limit)
    }

    /**
     * The input order decides which items are kept. Only the kept ones are shuffled.
     */
    fun forReview(
        items: List<QuizItem>,
        random: Random,
        limit: Int = EXAM_LIMIT,
    ): List<QuizItem> = items.take(limit).shuffled(random)

    /**
     * Self-test after reading an article: all the questions when they fit
     * within [limit], in their given order. When there are too many for one
     * exam, an exam pass runs instead, which spreads the other questions
     * across attempts.
     */
    fun forArticle(
        items: List<QuizItem>,
        random: Random,
        limit: Int = EXAM_LIMIT,
    ): List<QuizItem> {
        if (items.size <= limit) return items
        return forExam(items, random, limit)
    }
}
