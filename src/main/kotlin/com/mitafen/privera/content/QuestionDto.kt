package com.mitafen.privera.content

import kotlinx.serialization.Serializable

/**
 * Content DTO — one question record as serialized in the content packs.
 *
 * explanationHtml: "" when the pack has none.
 * exam: null when absent.
 * criteria: empty when the pack has none.
 */
@Serializable
data class QuestionDto(
    val key: String,
    val kind: String,
    val stemHtml: String,
    val options: List<String> = emptyList(),
    val answers: List<String> = emptyList(),
    val explanationHtml: String = "",
    val exam: String? = null,
    val criteria: List<CriterionDto> = emptyList(),
)
