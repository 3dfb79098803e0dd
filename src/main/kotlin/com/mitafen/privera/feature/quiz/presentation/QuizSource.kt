package com.mitafen.privera.feature.quiz.presentation

/**
 * Откуда пришли в квиз.
 */
sealed interface QuizSource {
    /** Занятие по статье. */
    data class OfArticle(val articleId: String) : QuizSource

    /** Зачёт/Экзамен по предмету [subject] и экзамену [exam]. */
    data class OfExam(val subject: String, val exam: String) : QuizSource

    /**
     * Работа над ошибками по предмету [subject]. Скоуп сужается необязательными полями
     * [exam] и [articleId]; null — без ограничения.
     */
    data class Mistakes(
        val subject: String,
        val exam: String? = null,
        val articleId: String? = null,
    ) : QuizSource

    /**
     * Повторение по предмету [subject]; [exam] и [articleId] необязательно сужают скоуп.
     */
    data class Review(
        val subject: String,
        val exam: String? = null,
        val articleId: String? = null,
    ) : QuizSource
}
