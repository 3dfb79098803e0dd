package com.mitafen.privera.core.search

import com.mitafen.privera.core.db.CatalogDao
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the in-memory [SearchIndex], built lazily from the catalogue rows.
 */
class SearchRepository(
    private val catalogDao: CatalogDao,
) {
    private var index: SearchIndex? = null
    private val mutex = Mutex()

    /** Queries the index, building it on first call. */
    suspend fun search(query: String, limit: Int = 50): List<SearchHit> {
        val idx = ensureIndex()
        return idx.query(query, limit)
    }

    /** Force a rebuild on the next search call. */
    suspend fun invalidate() {
        // Locked so clearing waits for any build in progress.
        mutex.withLock { index = null }
    }

    private suspend fun ensureIndex(): SearchIndex {
        index?.let { return it }
        return mutex.withLock {
            // Rechecked under the lock, so callers queued behind a build reuse its index instead
            // of reading rows again.
            index ?: run {
                val rows = catalogDao.searchRows()
                SearchIndex(rows).also { index = it }
            }
        }
    }
}
