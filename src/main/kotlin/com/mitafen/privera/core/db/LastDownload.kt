package com.mitafen.privera.core.db

/** Итог последней загрузки контента: время и предметы. */
data class LastDownload(
    val at: Long,
    val subjects: List<String>,
)
