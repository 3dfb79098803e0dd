/*
 * Serializable record of a numbered task, with answer and grade absent until set.
 */
package com.mitafen.privera.core.exam

import kotlinx.serialization.Serializable

@Serializable
data class SavedTask(
    val number: Int,
    val articleId: String,
    val questionKey: String,
    val answer: String? = null,
    val grade: Int? = null,
)
