/*
 * Value keyed by article id and questionKey, carrying four non-null Long fields.
 */
package com.mitafen.privera.cache

data class QuestionProgressDb(
    val articleId: String,
    val questionKey: String,
    val correct: Long,
    val answeredAt: Long,
    val box: Long,
    val dueAt: Long,
)
