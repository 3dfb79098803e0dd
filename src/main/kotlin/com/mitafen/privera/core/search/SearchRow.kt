package com.mitafen.privera.core.search

import com.mitafen.privera.core.model.ArticleKind

/**
 * Searchable projection of a catalogue article.
 */
data class SearchRow(
    val id: String,
    val subjectSlug: String,
    val kind: ArticleKind,
    val title: String,
    val summary: String,
    val keywords: List<String>,
    val bodyPlain: String,
)
