package com.mitafen.privera.cache

/** Избранная статья. */
data class FavoriteDb(val articleId: String, val addedAt: Long)
