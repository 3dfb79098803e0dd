package com.mitafen.privera.core.model

/**
 * Одна статья знаний с полным текстом.
 */
data class Article(
    val id: String,
    val subjectSlug: String,
    val sectionSlug: String,
    val kind: ArticleKind,
    val title: String,
    val summary: String,
    val keywords: List<String>,
    /** Классы, к которым относится статья. */
    val grades: List<Int>,
    /** Текст статьи в HTML. */
    val bodyHtml: String,
)
