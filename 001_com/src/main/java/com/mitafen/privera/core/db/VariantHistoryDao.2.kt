package com.mitafen.privera.core.db

import com.mitafen.privera.cache.PriveraDatabaseQueries
import com.mitafen.privera.cache.VariantResultDb
import com.mitafen.privera.core.exam.TaskScores
import com.mitafen.privera.core.exam.VariantRecord

/**
 * Persists one record; replace selects replaceVariantResult instead of insertVariantResult, with
 * identical arguments.
 */
suspend fun PriveraDatabaseQueries.insert(record: VariantRecord, replace: Boolean) {
    // Tasks are stored as one encoded value that toRecord decodes with TaskScores.decode, so both
    // must stay in step.
    val encoded = TaskScores.encode(record.tasks)
    if (replace) {
        replaceVariantResult(
            record.subject,
            record.exam,
            record.finishedAt,
            record.startedAt,
            record.points.toLong(),
            record.max.toLong(),
            encoded
        )
    } else {
        insertVariantResult(
            record.subject,
            record.exam,
            record.finishedAt,
            record.startedAt,
            record.points.toLong(),
            record.max.toLong(),
            encoded
        )
    }
}

/**
 * Narrows points and max back to Int; stored values outside Int range would wrap.
 */
fun VariantResultDb.toRecord(): VariantRecord = VariantRecord(
    subject = subject,
    exam = exam,
    finishedAt = finishedAt,
    startedAt = startedAt,
    points = points.toInt(),
    max = max.toInt(),
    tasks = TaskScores.decode(tasks)
)
