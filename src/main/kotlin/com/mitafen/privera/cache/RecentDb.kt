/*
 * Immutable value pairing an article id with a Long openedAt value, compared field by field.
 */
package com.mitafen.privera.cache

data class RecentDb(
    val articleId: String,
    val openedAt: Long,
)
