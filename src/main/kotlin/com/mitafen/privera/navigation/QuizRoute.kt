package com.mitafen.privera.navigation

import com.mitafen.privera.feature.quiz.presentation.QuizSource
import kotlinx.serialization.Serializable

/**
 * Параметрический маршрут квиза.
 * Покрывает режимы: Article / Exam / Mistakes / Review.
 *
 * Маршрут преобразуется в QuizSource через source().
 *
 * Примеры:
 * - QuizRoute(articleId = "str_abc") — режим Article
 * - QuizRoute(subject = "meskhetian", exam = "pre-high-school") — режим Exam
 * - QuizRoute(mistakes = true, subject = "meskhetian") — режим Mistakes
 * - QuizRoute(review = true, subject = "meskhetian") — режим Review
 */
@Serializable
data class QuizRoute(
    val articleId: String = "",
    val subject: String = "",
    val exam: String = "",
    val mistakes: Boolean = false,
    val review: Boolean = false,
) : AppRoute {
    /**
     * Преобразует маршрут в QuizSource; пустые exam и articleId передаются как null.
     */
    fun source(): QuizSource = when {
        // Flags are checked first: mistakes wins over review, and either flag wins over a
        // non-empty articleId.
        mistakes -> QuizSource.Mistakes(subject, exam.ifEmpty { null }, articleId.ifEmpty { null })
        review -> QuizSource.Review(subject, exam.ifEmpty { null }, articleId.ifEmpty { null })
        // Without flags, an empty articleId selects Exam, which receives subject and exam
        // unchanged, even when empty.
        articleId.isNotEmpty() -> QuizSource.OfArticle(articleId)
        else -> QuizSource.OfExam(subject, exam)
    }
}
