package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/** Artykuł o danym `articleId`. */
@Serializable
data class ArticleRoute(val articleId: String) : AppRoute
