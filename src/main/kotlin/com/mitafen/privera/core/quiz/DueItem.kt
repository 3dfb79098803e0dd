package com.mitafen.privera.core.quiz

/**
 * A subject, by slug, paired with the time [dueAt] at which it is due.
 */
data class DueItem(
    val subjectSlug: String,
    val dueAt: Long,
)
