package com.mitafen.privera.cache

/** Сводка контента: сколько предметов и статей в кэше. */
data class ContentSummary(
    val subjects: Long,
    val articles: Long,
    val lastDownloadedAt: Long?,
)
