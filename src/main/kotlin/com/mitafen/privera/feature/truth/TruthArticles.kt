package com.mitafen.privera.feature.truth

/**
 * Article ids of the truth-table topic.
 */
val TRUTH_ARTICLES: Set<String> = setOf(
    "informatics.logic.truth-table",
    "informatics.logic.operations",
    "informatics.logic.implication",
    "informatics.logic.laws",
)
