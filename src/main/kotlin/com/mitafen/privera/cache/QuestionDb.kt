/*
 * Question value keyed by article id and questionKey; exam may be null, payload may not.
 */
package com.mitafen.privera.cache

data class QuestionDb(
    val articleId: String,
    val position: Long,
    val questionKey: String,
    val exam: String?,
    val payload: String,
)
