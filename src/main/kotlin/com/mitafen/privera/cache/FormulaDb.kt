/*
 * Immutable value tying a String payload to an article id at a Long position.
 */
package com.mitafen.privera.cache

data class FormulaDb(
    val articleId: String,
    val position: Long,
    val payload: String,
)
