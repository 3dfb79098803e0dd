package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList

import com.mitafen.privera.cache.PriveraDatabase
import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.model.ExamTask

/**
 * Aggregate per-exam-task progress within one subject: for every exam key
 * that parses as an [ExamLabel], the number of rows, how many of them have
 * an answer recorded, and how many of them are correct. Keys that do not
 * parse are skipped. The result is sorted by [ExamLabel.ORDER].
 */
suspend fun examTasks(db: PriveraDatabase, subjectSlug: String): List<ExamTask> =
  db.priveraDatabaseQueries
    .selectExamProgressOfSubject(subjectSlug)
    .awaitAsList()
    .map { it.exam to it.correct }
    .groupBy { it.first }
    .mapNotNull { (examKey, rows) ->
      val label = ExamLabel.parse(examKey) ?: return@mapNotNull null
      // Example: correct values 1, 0 and null give a total of 3, 2 answered and 1 correct. Any
      // stored value other than 1 counts as not correct.
      ExamTask(
        label,
        rows.size,
        // Rows without a recorded answer are not counted as answered.
        rows.count { it.second != null },
        rows.count { it.second == 1L },
      )
    }
    .sortedWith(
      Comparator { a, b ->
        ExamLabel.ORDER.compare(a.label, b.label)
      },
    )
