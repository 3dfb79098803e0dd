package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/**
 * Lista artykułów: przedmiot `subject`, klasa `grade` (domyślnie 0)
 * i sekcja `section` (domyślnie pusta).
 */
@Serializable
data class ArticleListRoute(
    val subject: String,
    val grade: Int = 0,
    val section: String = "",
) : AppRoute
