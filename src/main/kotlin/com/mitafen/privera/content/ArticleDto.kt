/*
 * Holds one article as a kotlinx serializable data record, keeping formulas and questions as
 * untyped JSON objects.
 */
package com.mitafen.privera.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When decoding, fields with defaults may be absent, but id, subject, section, kind, title and
 * bodyHtml are required.
 */
@Serializable
public data class ArticleDto(
    val id: String,
    val subject: String,
    val section: String,
    val kind: String,
    val title: String,
    val summary: String = "",
    val keywords: List<String> = emptyList(),
    val grades: List<Int> = emptyList(),
    val order: Int = 0,
    val bodyHtml: String,
    val bodyPlain: String = "",
    val formulas: List<JsonObject> = emptyList(),
    val questions: List<JsonObject> = emptyList(),
)
