/*
 * Immutable value holding an article id and a Long removedAt value; instances compare by value.
 */
package com.mitafen.privera.cache

data class FavoriteRemovedDb(
    val articleId: String,
    val removedAt: Long,
)
