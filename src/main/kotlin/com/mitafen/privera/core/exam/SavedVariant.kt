package com.mitafen.privera.core.exam

import kotlinx.serialization.Serializable

/** Persisted form of a variant run. */
@Serializable
data class SavedVariant(
    val subject: String,
    val exam: String,
    val startedAt: Long,
    val deadline: Long,
    val tasks: List<SavedTask>,
    val finishedAt: Long? = null,
    val recorded: Boolean = false,
)
