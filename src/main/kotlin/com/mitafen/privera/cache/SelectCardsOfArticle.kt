/*
 * Non-null payload beside three nullable Long fields, each needing a null check before use.
 */
package com.mitafen.privera.cache

data class SelectCardsOfArticle(
    val payload: String,
    val correct: Long?,
    val box: Long?,
    val dueAt: Long?,
)
