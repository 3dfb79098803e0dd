/*
 * Keeps finished exam variant results in a SQLDelight database reached through SharedDatabase, and
 * converts between VariantRecord and the VariantResultDb row. Each read and each add first moves
 * any history from the older VariantStorage into the database, so the query already includes it.
 * The onAdded callback runs after rows are written. Task scores are stored as one string encoded
 * and decoded by TaskScores.
 */
package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.mitafen.privera.cache.PriveraDatabaseQueries
import com.mitafen.privera.cache.VariantResultDb
import com.mitafen.privera.core.exam.TaskScores
import com.mitafen.privera.core.exam.VariantRecord
import com.mitafen.privera.core.exam.VariantStorage

class VariantHistoryDao(
    private val sharedDatabase: SharedDatabase,
    private val legacy: VariantStorage,
    private val onAdded: () -> Unit = {},
) {
    suspend fun of(subject: String, exam: String): List<VariantRecord> {
        // Migration runs before every read and returns early when hasLegacyHistory is false.
        adoptLegacy()
        return sharedDatabase {
            it.priveraDatabaseQueries.selectVariantResults(subject, exam).awaitAsList()
                .map { it.toRecord() }
        }
    }

    // The result is the first row of of(), so which record counts as last depends on the order
    // selectVariantResults returns.
    suspend fun last(subject: String, exam: String): VariantRecord? =
        of(subject, exam).firstOrNull()

    suspend fun add(record: VariantRecord) {
        adoptLegacy()
        sharedDatabase.transaction {
            // With replace set to false, insertVariantResult is used rather than
            // replaceVariantResult.
            it.priveraDatabaseQueries.insert(record, false)
        }
        // If the transaction throws, onAdded is not reached.
        onAdded()
    }

    // Moves the history kept by the old storage into the database, then clears it there.
    suspend fun adoptLegacy() {
        if (!legacy.hasLegacyHistory) return
        val results = legacy.legacyHistory
        if (results.isNotEmpty()) {
            sharedDatabase.transaction {
                val queries = it.priveraDatabaseQueries
                queries.transaction {
                    results.forEach {
                        // Legacy entries carry no start time, so startedAt is set to 0 and tasks
                        // keeps the VariantRecord default.
                        queries.insert(
                            VariantRecord(
                                subject = it.subject,
                                exam = it.exam,
                                finishedAt = it.finishedAt,
                                startedAt = 0L,
                                points = it.points,
                                max = it.max,
                            ),
                            false,
                        )
                    }
                }
            }
            // Fires once for the whole batch, not once per entry.
            onAdded()
        }
        // Clears the old store even when its list was empty, and only after any insert transaction
        // returned.
        legacy.clearLegacyHistory()
    }
}

suspend fun PriveraDatabaseQueries.insert(record: VariantRecord, replace: Boolean) {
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
 * Points and max come back as Long and are narrowed with toInt.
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
