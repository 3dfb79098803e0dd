/*
 * Loads one article by id from the shared database. It builds the Article from two queries: the
 * article row, and a separate query for the grades linked to that article.
 */
package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.mitafen.privera.core.model.Article
import com.mitafen.privera.core.model.ArticleKind

class ArticleDao internal constructor(
    private val sharedDatabase: SharedDatabase,
) {
    suspend fun byId(id: String): Article? = sharedDatabase { db ->
        val queries = db.priveraDatabaseQueries
        // If no row matches the id, the lambda returns null and the grades query never runs.
        val row = queries.selectArticleById(id).awaitAsOneOrNull() ?: return@sharedDatabase null
        val grades = queries.selectGradesOfArticle(id).awaitAsList().map { it.toInt() }
        // Keywords are stored as one newline-separated string, and blank entries are dropped. For
        // example, "a\n\nb\n" becomes ["a", "b"].
        Article(
            id = row.id,
            subjectSlug = row.subjectSlug,
            sectionSlug = row.sectionSlug,
            kind = ArticleKind.fromRaw(row.kind),
            title = row.title,
            summary = row.summary,
            keywords = row.keywords.split("\n").filter { it.isNotBlank() },
            grades = grades,
            bodyHtml = row.bodyHtml,
        )
    }
}
