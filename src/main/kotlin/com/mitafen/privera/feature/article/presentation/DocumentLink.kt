package com.mitafen.privera.feature.article.presentation

/** A link inside the rendered document: into another article, a quiz, an answer option, a lab or a report. */
sealed interface DocumentLink {
    /**
     * Link to another article by id. Every variant except Choose carries scrollY, which defaults
     * to 0 when omitted.
     */
    data class Article(val id: String, val scrollY: Int = 0) : DocumentLink
    /** Начать викторину по статье. */
    data class StartQuiz(val articleId: String, val scrollY: Int = 0) : DocumentLink
    /** Выбрать вариант ответа. */
    data class Choose(val option: Int) : DocumentLink
    /** Открыть интерактивную лабу по slug. */
    data class Lab(val slug: String, val scrollY: Int = 0) : DocumentLink
    /** Показать отчёт. */
    data class Report(val scrollY: Int = 0) : DocumentLink
}
