package com.mitafen.privera.core.search

import com.mitafen.privera.core.model.ArticleKind

/** A single search result, scored so the engine can sort most-relevant-first. */
data class SearchHit(
    val id: String,
    val subjectSlug: String,
    val title: String,
    val summary: String,
    val kind: ArticleKind,
    val score: Int,
)
