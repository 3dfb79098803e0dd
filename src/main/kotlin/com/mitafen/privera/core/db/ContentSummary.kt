package com.mitafen.privera.core.db

/** Summary of the locally downloaded content. */
data class ContentSummary(
    val subjects: Int,
    val articles: Int,
    val lastDownloadedAt: Long?,
)
