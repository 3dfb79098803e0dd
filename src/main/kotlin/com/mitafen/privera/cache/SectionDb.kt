/*
 * Section value linked to a subject through subjectSlug, ordered by a Long sortOrder.
 */
package com.mitafen.privera.cache

data class SectionDb(
    val slug: String,
    val subjectSlug: String,
    val title: String,
    val sortOrder: Long,
)
