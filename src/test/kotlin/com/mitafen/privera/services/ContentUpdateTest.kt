/*
 * Runs `ContentUpdater` against the stub server's content index with a new database in a temporary
 * directory, and checks what it installs and what it refuses. The first check installs the
 * announced package and calls `onInstalled` once. A second check finds nothing newer and does
 * nothing. The test then raises the package version in the served file and gives it a checksum
 * that does not match, and expects the update to be refused and the installed version to stay the
 * same.
 */
package com.mitafen.privera.services

import com.mitafen.privera.core.content.ContentImporter
import com.mitafen.privera.core.content.ContentUpdater
import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.db.PackageDao
import com.mitafen.privera.core.search.SearchRepository
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ContentUpdateTest {
    @Test
    fun installsANewerPackageOnceAndRefusesABadChecksum() = runBlocking {
        // A new database in a temporary directory, so no package starts out installed.
        val db = databaseIn(Files.createTempDirectory("home").toFile())
        val packages = PackageDao(db)
        // Counts calls to `onInstalled`; it must be 1 after the first check installs one package.
        var installed = 0
        val updater = ContentUpdater(
            httpClient, ContentImporter(db), packages, SearchRepository(CatalogDao(db)),
            testSettings("content_index_url" to "${StubServer.url}/content/index.json"),
            onInstalled = { installed++ },
        )

        assertEquals(listOf("bio-11"), updater.check().installedPackageIds)
        assertEquals(5, packages.versionOf("bio-11"))
        // The package's four articles become visible in the package summary.
        assertEquals(4, packages.summary().articles)
        assertEquals(1, installed)

        val again = updater.check()
        // Checking again with nothing newer installs nothing and reports no failure.
        assertEquals(emptyList(), again.installedPackageIds + again.failures)

        // A version 6 whose announced checksum is not that of its bytes is refused.
        val file = File(StubServer.root, "content/bio-11.json")
        // Edits the file the stub server serves, so the next check sees version 6.
        file.writeText(file.readText().replaceFirst("\"version\": 5", "\"version\": 6"))
        // Writes a checksum file whose value does not match the file's bytes.
        File(file.path + ".sha256").writeText("0".repeat(64))
        val refused = updater.check()
        // Exactly one failure is reported, and its message contains the Russian for "checksum".
        assertTrue(refused.installedPackageIds.isEmpty() && "контрольная сумма" in refused.failures.single())
        assertEquals(5, packages.versionOf("bio-11"))
    }
}
