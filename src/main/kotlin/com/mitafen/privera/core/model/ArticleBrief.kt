package com.mitafen.privera.core.model

/** Статья без полного текста — для списков и карточек. */
data class ArticleBrief(
    val id: String,
    val kind: ArticleKind,
    val title: String,
    val summary: String,
)
