/*
 * Counts each article's question results whose payload passes isShown, giving total, answered and
 * correct per article, and queries the requested ids in batches.
 */
package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.mitafen.privera.cache.PriveraDatabase
import com.mitafen.privera.core.model.QuizSummary

internal suspend fun QuizDao.summaries(
    db: PriveraDatabase, articleIds: Collection<String>,
): LinkedHashMap<String, QuizSummary> {
    val result = LinkedHashMap<String, QuizSummary>()
    // Query the distinct ids in chunks of 500.
    for (chunk in articleIds.distinct().chunked(500)) {
        val rows = db.priveraDatabaseQueries.selectQuestionResultsOfArticles(chunk)
            .awaitAsList()
            .filter { isShown(it.payload) }
            .groupBy { it.articleId }
        for ((articleId, rows) in rows) {
            // An article with no passing rows gets no entry; answered counts any non-null correct,
            // correct only the value 1.
            result[articleId] = QuizSummary(
                total = rows.size,
                answered = rows.count { it.correct != null },
                correct = rows.count { it.correct == 1L },
            )
        }
    }
    return result
}
