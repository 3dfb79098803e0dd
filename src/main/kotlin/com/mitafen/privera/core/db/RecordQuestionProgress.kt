package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

import com.mitafen.privera.cache.PriveraDatabaseQueries
import com.mitafen.privera.core.quiz.Repetition
import com.mitafen.privera.core.quiz.Schedule

import kotlinx.datetime.TimeZone

/**
 * Records an answer to a question: reads the question's current schedule,
 * derives the next one via [Repetition], and upserts the progress row with
 * the answer and the new schedule.
 */
suspend fun recordQuestionProgress(
  queries: PriveraDatabaseQueries,
  articleId: String,
  questionKey: String,
  correct: Boolean,
  now: Long,
  zone: TimeZone,
) {
  // With no stored row this is null, passed on as the previous schedule.
  val previous = queries.selectQuestionSchedule(articleId, questionKey).awaitAsOneOrNull()
    ?.let { Schedule(it.box.toInt(), it.dueAt) }
  // The same now is both the answer time and the scheduling input.
  val next = Repetition.next(previous, correct, now, zone)
  // Stored as 1 or 0; examTasks counts 1 as correct.
  queries.upsertQuestionProgress(
    articleId,
    questionKey,
    if (correct) 1L else 0L,
    now,
    next.box.toLong(),
    next.dueAt,
  )
}
