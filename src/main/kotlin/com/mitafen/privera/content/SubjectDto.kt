/*
 * Serializable subject record carrying a slug, title, order, icon key and sections.
 */
package com.mitafen.privera.content

import kotlinx.serialization.Serializable

/**
 * Input being decoded may leave out order, iconKey and sections, which then take their defaults.
 */
@Serializable
data class SubjectDto(
    val slug: String,
    val title: String,
    val order: Int = 0,
    val iconKey: String = "",
    val sections: List<SectionDto> = emptyList(),
)
