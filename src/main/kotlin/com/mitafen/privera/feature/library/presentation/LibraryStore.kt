/*
 * Turns Library intents into coroutines on the store's scope that read the DAOs and write results
 * into State through update. Load publishes favorites and recent items, then subject titles.
 * RemoveFavorite persists the flag, then drops the article from the in-memory list without
 * reloading.
 */
package com.mitafen.privera.feature.library.presentation

import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.db.LibraryDao
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.feature.library.presentation.LibraryContract.Intent
import com.mitafen.privera.feature.library.presentation.LibraryContract.SideEffect
import com.mitafen.privera.feature.library.presentation.LibraryContract.State
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Limit passed to recentPlaces on every load.
 */
private const val RECENT_ON_SCREEN = 20

class LibraryStore(
    private val libraryDao: LibraryDao,
    private val catalogDao: CatalogDao,
) : Store<State, Intent, SideEffect>(State()) {

    override fun dispatch(intent: Intent) {
        when (intent) {
            Intent.Load -> load()
            is Intent.RemoveFavorite -> removeFavorite(intent.articleId)
        }
    }

    private fun load(): Job =
        scope.launch {
            val favorites = libraryDao.favoritePlaces()
            val recent = libraryDao.recentPlaces(RECENT_ON_SCREEN)
            // Lists are published before the subject lookup, so a slow or failing catalog call
            // does not hold them back.
            update { it.copy(favorites = favorites, recent = recent) }
            // Subject titles are optional; a failed lookup leaves them as they were.
            runCatching { catalogDao.subjects() }.onSuccess { subjects ->
                update { it.copy(subjectTitles = subjects.associate { s -> s.slug to s.title }) }
            }
        }

    private fun removeFavorite(articleId: String): Job =
        scope.launch {
            libraryDao.setFavorite(articleId, false)
            // Filters the state current inside update, not a captured copy; every entry with a
            // matching id is removed.
            update { it.copy(favorites = it.favorites.filterNot { a -> a.id == articleId }) }
        }
}
