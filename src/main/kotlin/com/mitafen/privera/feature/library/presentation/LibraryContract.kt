/*
 * Declares the state, intents and side-effect type that LibraryStore uses; a new State holds empty
 * favorites, recent items and subject titles.
 */
package com.mitafen.privera.feature.library.presentation

import com.mitafen.privera.core.model.RecentArticle

object LibraryContract {
    data class State(
        val favorites: List<RecentArticle> = emptyList(),
        val recent: List<RecentArticle> = emptyList(),
        /** subject slug → title. */
        val subjectTitles: Map<String, String> = emptyMap(),
    )

    sealed interface Intent {
        data object Load : Intent
        /**
         * Carries the article id, which the store compares against each RecentArticle.id.
         */
        data class RemoveFavorite(val articleId: String) : Intent
    }

    /** No one-shot effects for Library. */
    interface SideEffect
}
