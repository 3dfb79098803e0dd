/*
 * Groups the data-only state, intent and side-effect types for an article screen, nested in one
 * object so that callers refer to them as ArticleContract.State, ArticleContract.Intent and so on.
 */
package com.mitafen.privera.feature.article.presentation

import com.mitafen.privera.core.model.Article
import com.mitafen.privera.core.model.Formula
import com.mitafen.privera.core.model.QuizSummary

object ArticleContract {
    /**
     * With every default, the state has no article, no formulas, no quiz, no error, is not
     * loading, and scroll is zero.
     */
    data class State(
        val article: Article? = null,
        val formulas: List<Formula> = emptyList(),
        val quiz: QuizSummary? = null,
        val favorite: Boolean = false,
        val scrollY: Int = 0,
        val loading: Boolean = false,
        val error: String? = null,
    )

    sealed interface Intent {
        data object Load : Intent
        data object ToggleFavorite : Intent
        data class RememberScroll(val y: Int) : Intent
    }

    sealed interface SideEffect {
        /**
         * Carries only the article id as a String.
         */
        data class OpenArticle(val articleId: String) : SideEffect
    }
}
