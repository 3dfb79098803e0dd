package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

import com.mitafen.privera.cache.PriveraDatabase
import com.mitafen.privera.core.model.ExamLabel

/**
 * The exam of the last answered question in [subjectSlug], or null when
 * nothing has been answered there or the stored key does not parse as an
 * [ExamLabel].
 */
suspend fun lastAnsweredExam(db: PriveraDatabase, subjectSlug: String): String? = db.priveraDatabaseQueries
  .selectLastAnsweredExamOfSubject(subjectSlug)
  .awaitAsOneOrNull()
  ?.let(ExamLabel::parse)
  ?.exam
