/*
 * Holds a serializable section record with a slug, a title and an ordering value.
 */
package com.mitafen.privera.content

import kotlinx.serialization.Serializable

/**
 * A missing order decodes as 0.
 */
@Serializable
data class SectionDto(
    val slug: String,
    val title: String,
    val order: Int = 0,
)
