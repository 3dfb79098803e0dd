/*
 * Immutable record describing one project entry; only its subject may be null.
 */
package com.mitafen.privera.core.appconfig

data class Project(
    val id: String,
    val subject: String?,
    val glyph: String,
    val title: String,
    val text: String,
    val url: String,
)
