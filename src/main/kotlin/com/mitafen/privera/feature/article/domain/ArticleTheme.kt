package com.mitafen.privera.feature.article.domain

/** CSS values substituted as --bg etc. */
data class ArticleTheme(
    val background: String,
    val foreground: String,
    val surface: String,
    val accent: String,
    val error: String,
    val fontSizeSp: Int,
)
