package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList

import com.mitafen.privera.core.exam.VariantRecord
import com.mitafen.privera.core.exam.VariantStorage

class VariantHistoryDao(
    private val sharedDatabase: SharedDatabase,
    private val legacy: VariantStorage,
    private val onAdded: () -> Unit = {},
) {
    suspend fun of(subject: String, exam: String): List<VariantRecord> {
        // Runs first so the results also include records still held by the old storage.
        adoptLegacy()
        return sharedDatabase {
            priveraDatabaseQueries.selectVariantResults(subject, exam).awaitAsList()
                .map { it.toRecord() }
        }
    }

    suspend fun last(subject: String, exam: String): VariantRecord? =
        of(subject, exam).firstOrNull()

    suspend fun add(record: VariantRecord) {
        adoptLegacy()
        sharedDatabase.transaction {
            priveraDatabaseQueries.insert(record, false)
        }
        // Called only after the transaction has finished.
        onAdded()
    }

    // Moves the history kept by the old storage into the database, then clears it there.
    suspend fun adoptLegacy() {
        if (!legacy.hasLegacyHistory) return
        val results = legacy.legacyHistory
        if (results.isNotEmpty()) {
            sharedDatabase.transaction {
                val queries = priveraDatabaseQueries
                queries.transaction {
                    results.forEach {
                        // The old storage has no time spent, so imported records get zero seconds.
                        queries.insert(
                            VariantRecord(
                                subject = it.subject,
                                examCode = it.exam,
                                timestamp = it.finishedAt,
                                secondsSpent = 0L,
                                earned = it.points,
                                max = it.max,
                            ),
                            false,
                        )
                    }
                }
            }
            onAdded()
        }
        // Reached only after the inserts finish without throwing, so a failed import leaves the
        // old history for the next call. An empty history is cleared too.
        legacy.clearLegacyHistory()
    }
}
