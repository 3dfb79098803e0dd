package com.mitafen.privera.core.model

/**
 * A fully parsed question. Body text is kept as HTML.
 */
public data class Question(
    val key: String,
    val kind: QuestionKind,
    /** Stem HTML. */
    val stemHtml: String,
    /** Answer options as HTML fragments, in order. */
    val options: List<String>,
    val answers: List<String>,
    val explanationHtml: String,
    val exam: String?,
    /** Self-assessment criteria; empty by default. */
    val criteria: List<Criterion> = emptyList(),
) {
    /** Maximum achievable points = the highest-scoring criterion (0 when none). */
    val maxPoints: Int get() = criteria.maxOfOrNull { it.points } ?: 0
}
