package com.mitafen.privera.cache

/**
 * Запись об установленном в кэш контент-пакете.
 */
data class ContentPackageDb(
    val id: String,
    val subjectSlug: String,
    val version: Long,
    val checksum: String,
    val source: String,
    val installedAt: Long,
)
