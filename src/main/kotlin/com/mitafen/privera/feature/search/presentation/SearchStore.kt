/*
 * Keeps search screen state: Load fills subjects and recent places, Filter records a subject, and
 * each Query cancels the search still running before starting its own.
 */
package com.mitafen.privera.feature.search.presentation

import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.db.LibraryDao
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.search.SearchRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Search plus the subject filter. Subjects and recent places are loaded on
 * the Load intent.
 */
class SearchStore(
    private val repository: SearchRepository,
    private val catalogDao: CatalogDao,
    private val libraryDao: LibraryDao,
) : Store<SearchContract.State, SearchContract.Intent, SearchContract.SideEffect>(SearchContract.State()) {

    /**
     * In-flight search, cancelled by the next query.
     */
    private var running: Job? = null

    override fun dispatch(intent: SearchContract.Intent) {
        // Filter does not re-run the search.
        when (intent) {
            SearchContract.Intent.Load -> load()
            is SearchContract.Intent.Query -> search(intent.text)
            is SearchContract.Intent.Filter -> update { it.copy(subject = intent.subject) }
        }
    }

    private fun load() = scope.launch {
        // Each lookup is caught separately, so one failing still lets the other load; a failure
        // keeps the prior state.
        runCatching { catalogDao.subjects() }.onSuccess { subs -> update { it.copy(subjects = subs) } }
        runCatching { libraryDao.recentPlaces(RECENT_ON_SEARCH) }
            .onSuccess { rs -> update { it.copy(recent = rs) } }
    }

    private fun search(text: String) {
        update { it.copy(query = text) }
        running?.cancel()
        // Blank text clears hits and the searching flag without calling the repository.
        if (text.isBlank()) {
            update { it.copy(hits = emptyList(), searching = false) }
            return
        }
        running = scope.launch {
            update { it.copy(searching = true) }
            val hits = repository.search(text)
            update { it.copy(hits = hits, searching = false) }
        }
    }
}

/**
 * Number of recent places requested on Load.
 */
private const val RECENT_ON_SEARCH = 5
