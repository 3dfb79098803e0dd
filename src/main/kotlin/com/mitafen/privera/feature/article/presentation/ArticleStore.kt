/*
 * Drives the article screen: each dispatched intent either starts a coroutine in the store's scope
 * or changes state directly. Loading reads the article, then the favorite flag, formulas and quiz
 * summary. It publishes them in one state update and marks the article as recent. Toggling the
 * favorite flips the flag held in state, writes it to the library and then mirrors it into state.
 */
package com.mitafen.privera.feature.article.presentation

import com.mitafen.privera.core.db.ArticleDao
import com.mitafen.privera.core.db.FormulaDao
import com.mitafen.privera.core.db.LibraryDao
import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.mvi.Store
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ArticleStore(
    private val articleDao: ArticleDao,
    private val formulaDao: FormulaDao,
    private val libraryDao: LibraryDao,
    private val quizDao: QuizDao,
    private val articleId: String,
) : Store<ArticleContract.State, ArticleContract.Intent, ArticleContract.SideEffect>(
    ArticleContract.State(),
) {
    override fun dispatch(intent: ArticleContract.Intent) {
        when (intent) {
            ArticleContract.Intent.Load -> load()
            ArticleContract.Intent.ToggleFavorite -> toggleFavorite()
            is ArticleContract.Intent.RememberScroll -> update { it.copy(scrollY = intent.y) }
        }
    }

    /**
     * Only a missing or unreadable article ends the load with an error; the later reads fall back
     * to false, an empty list or no quiz, so the screen still opens.
     */
    private fun load(): Job = scope.launch {
        update { it.copy(loading = true, error = null) }
        // Read failures are treated as "missing" / default values rather than crashing the screen.
        val article = runCatching { articleDao.byId(articleId) }.getOrNull()
        if (article == null) {
            update { it.copy(loading = false, error = "Статья не найдена: курс с ней не установлен или пакет обновился") }
            return@launch
        }
        val favorite = runCatching { libraryDao.isFavorite(articleId) }.getOrDefault(false)
        val formulas = runCatching { formulaDao.byArticle(articleId) }.getOrDefault(emptyList())
        // A summary whose total is 0 is stored as null, the same as a failed read.
        val quiz = runCatching { quizDao.summary(articleId) }.getOrNull()?.takeIf { it.total > 0 }
        update { it.copy(loading = false, article = article, formulas = formulas, favorite = favorite, quiz = quiz) }
        libraryDao.touchRecent(articleId)
    }

    private fun toggleFavorite(): Job = scope.launch {
        val next = !state.value.favorite
        libraryDao.setFavorite(articleId, next)
        update { it.copy(favorite = next) }
    }
}
