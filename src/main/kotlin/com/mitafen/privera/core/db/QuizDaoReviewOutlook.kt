/*
 * Reads the due times of a subject's schedule rows, keeps those whose payload passes isShown, and
 * passes them with the current clock time and zone to Repetition.outlook.
 */
package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.mitafen.privera.cache.PriveraDatabase
import com.mitafen.privera.core.quiz.Repetition
import com.mitafen.privera.core.quiz.ReviewOutlook

internal suspend fun QuizDao.reviewOutlook(
    db: PriveraDatabase, subjectSlug: String,
): ReviewOutlook {
    val dueDates =
        db.priveraDatabaseQueries.selectScheduleOfSubject(subjectSlug).awaitAsList()
            .filter { isShown(it.payload) }.map { it.dueAt }
    return Repetition.outlook(dueDates, clock(), zone)
}
