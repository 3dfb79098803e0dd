/*
 * Reads package metadata and download summaries through suspend queries, each run inside the
 * sharedDatabase block that supplies the generated queries. lastDownload builds on summary: it
 * takes the newest download time and then lists the subject titles downloaded within a window
 * before it.
 */
package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne

class PackageDao(private val sharedDatabase: SharedDatabase) {

    /**
     * Returns null when no package row matches, else the first row's version as an Int.
     */
    suspend fun versionOf(packageId: String): Int? = sharedDatabase { db ->
        db.priveraDatabaseQueries.selectPackageById(packageId).awaitAsList().firstOrNull()?.let { it.version.toInt() }
    }

    suspend fun hasStrippedSolutions(packageId: String): Boolean = sharedDatabase { db ->
        db.priveraDatabaseQueries.hasStrippedSolutionsOfPackage(packageId).awaitAsOne() > 0
    }

    suspend fun summary(): ContentSummary = sharedDatabase { db ->
        db.priveraDatabaseQueries.contentSummary().awaitAsOne().let {
            ContentSummary(it.subjects.toInt(), it.articles.toInt(), it.lastDownloadedAt)
        }
    }

    // спільна партія = пакети, завантажені в межах BATCH_MILLIS від останнього
    suspend fun lastDownload(): LastDownload? {
        val summary = summary()
        val at = summary.lastDownloadedAt ?: return null
        // With BATCH_MILLIS at 600000, a last download at time T lists titles downloaded from T
        // minus ten minutes onward.
        val subjects = sharedDatabase { db -> db.priveraDatabaseQueries.selectSubjectTitlesDownloadedSince(at - BATCH_MILLIS).awaitAsList() }
        return LastDownload(at, subjects)
    }

    suspend fun subjectTitlesOf(packageIds: Collection<String>): List<String> = sharedDatabase { db ->
        db.priveraDatabaseQueries.selectSubjectTitlesOfPackages(packageIds).awaitAsList()
    }

    private companion object { const val BATCH_MILLIS = 10 * 60 * 1000L }
}
