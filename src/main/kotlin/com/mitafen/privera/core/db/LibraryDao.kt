/*
 * Stores favorites and recently read articles through SharedDatabase, mapping rows to ArticleBrief
 * or RecentArticle. Each write pairs two queries in one transaction stamped with nowMillis, and
 * favorite changes then call onFavoriteChanged.
 */
package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne

import com.mitafen.privera.core.model.ArticleBrief
import com.mitafen.privera.core.model.RecentArticle
import com.mitafen.privera.core.util.nowMillis

/** Size of the «Недавние» bucket. */
private const val RECENT_LIMIT = 30L

class LibraryDao(
    private val sharedDatabase: SharedDatabase,
    private val onFavoriteChanged: () -> Unit = {},
) {
    suspend fun favorites(): List<ArticleBrief> = sharedDatabase { database ->
        database.priveraDatabaseQueries.selectFavorites().awaitAsList().map(::toBrief)
    }

    suspend fun isFavorite(articleId: String): Boolean = sharedDatabase { database ->
        database.priveraDatabaseQueries.isFavorite(articleId).awaitAsOne() > 0
    }

    // Adding also clears the removal mark, and removing records one with its time, so the favorite
    // row and its removal mark change together or not at all.
    suspend fun setFavorite(articleId: String, favorite: Boolean) {
        sharedDatabase.transaction { database ->
            val queries = database.priveraDatabaseQueries
            queries.transaction {
                if (favorite) {
                    queries.addFavorite(articleId, nowMillis())
                    queries.clearFavoriteRemoved(articleId)
                } else {
                    queries.removeFavorite(articleId)
                    queries.markFavoriteRemoved(articleId, nowMillis())
                }
            }
        }
        // Runs after the transaction block returns and is skipped if it throws.
        onFavoriteChanged()
    }

    // The limit is widened to Long for the query; RECENT_LIMIT caps what is stored, not what is
    // asked for here.
    suspend fun recent(limit: Int): List<ArticleBrief> = sharedDatabase { database ->
        database.priveraDatabaseQueries.selectRecent(limit.toLong()).awaitAsList().map(::toBrief)
    }

    // The first row of recentPlaces(1), or null when there is no recent entry.
    suspend fun lastRead(): RecentArticle? = recentPlaces(1).firstOrNull()
    suspend fun favoritePlaces(): List<RecentArticle> = sharedDatabase { database ->
        database.priveraDatabaseQueries.selectFavorites().awaitAsList()
            .map { RecentArticle(it.id, it.title, it.subjectSlug, it.sectionSlug) }
    }

    suspend fun recentPlaces(limit: Int): List<RecentArticle> = sharedDatabase { database ->
        database.priveraDatabaseQueries.selectRecent(limit.toLong()).awaitAsList()
            .map { RecentArticle(it.id, it.title, it.subjectSlug, it.sectionSlug) }
    }

    suspend fun touchRecent(articleId: String) {
        sharedDatabase.transaction { database ->
            val queries = database.priveraDatabaseQueries
            queries.transaction {
                queries.touchRecent(articleId, nowMillis())
                // Runs inside the same transaction as the touch and passes RECENT_LIMIT (30), so
                // the trim and the new entry commit together.
                queries.trimRecent(RECENT_LIMIT)
            }
        }
    }
}
