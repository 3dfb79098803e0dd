/*
 * Holds four Long values in an immutable record with value-based equality.
 */
package com.mitafen.privera.core.sync

data class ProgressRow(
    val correct: Long,
    val answeredAt: Long,
    val box: Long,
    val dueAt: Long,
)
