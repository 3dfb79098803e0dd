/*
 * Syncs favorites between two simulated devices, each with its own database in a temporary home
 * and its own settings pointing at the stub server's sync endpoint. The first enables sync and
 * posts its key to the pairing mailbox under a random secret. The second fetches the key with that
 * secret and joins. After the first syncs, both hold both favorites and the same key.
 */
package com.mitafen.privera.services

import com.mitafen.privera.core.db.LibraryDao
import com.mitafen.privera.core.db.SyncDao
import com.mitafen.privera.core.sync.ProgressSync
import com.mitafen.privera.core.sync.SyncApi
import com.mitafen.privera.core.sync.SyncCipher
import com.mitafen.privera.core.sync.SyncLink
import com.mitafen.privera.core.sync.SyncStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class SyncTest {
    /**
     * All devices run on the one scope passed in, so the test stops their background work with a
     * single cancel.
     */
    private class Device(val scope: CoroutineScope) {
        val db = runBlocking { databaseIn(Files.createTempDirectory("home").toFile()) }
        val settings = testSettings("sync_url" to "${StubServer.url}/sync/v1")
        val library = LibraryDao(db)
        val dao = SyncDao(db)
        /**
         * The base URL is read from the sync_url value given to testSettings, so the !! holds for
         * these devices.
         */
        val sync = ProgressSync(SyncApi(httpClient) { settings.syncUrlOverride!! }, dao, settings, scope = scope)
    }

    @Test
    fun progressTravelsBetweenTwoDatabases() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val first = Device(scope)
        val second = Device(scope)
        first.library.setFavorite("biology.genetics.mutations", true)
        second.library.setFavorite("math.fractions.basics", true)

        first.sync.enable()
        // The second device receives the key through the pairing mailbox, as a scanned QR brings it.
        val secret = SyncCipher.randomBytes(16)
        first.sync.sendKey(SyncLink.Pair(secret))
        second.sync.join(second.sync.receiveKey(secret)!!)
        first.sync.syncNow()

        val both = setOf("biology.genetics.mutations", "math.fractions.basics")
        assertEquals(both, first.dao.snapshot().favorites.keys)
        assertEquals(both, second.dao.snapshot().favorites.keys)
        assertEquals(SyncStatus.Idle, first.sync.status.value)
        assertEquals(first.sync.key, second.sync.key)
        scope.cancel()
    }
}
