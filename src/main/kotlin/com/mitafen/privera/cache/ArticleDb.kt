package com.mitafen.privera.cache

/**
 * Статья в локальном кэше; предмет и раздел задаются слагами `subjectSlug`/`sectionSlug`.
 */
data class ArticleDb(
    val id: String,
    val subjectSlug: String,
    val sectionSlug: String,
    val kind: String,
    val title: String,
    val summary: String,
    val keywords: String,
    val bodyHtml: String,
    val bodyPlain: String,
    val sortOrder: Long,
    val packageId: String,
)
