package com.mitafen.privera.core.sync

import com.mitafen.privera.core.db.SyncDao
import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.util.nowMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Syncs progress between devices through one encrypted copy kept by the relay. All devices share
 * one [SyncKey], and every copy is encrypted on the device before it leaves.
 *
 * The merge cycle remembers the version it last saw and replaces the copy only if it is
 * unchanged; a stored hash of the merged catalogue lets a sync with nothing to do skip the write.
 *
 * [onChanged] fires after a merge changed the local catalogue.
 */
class ProgressSync(
    private val api: SyncApi,
    private val dao: SyncDao,
    private val settings: AppSettings,
    private val onChanged: () -> Unit = {},
    private val clock: () -> Long = ::nowMillis,
    debounceMs: Long = 20_000,
    // Runs the debounced and foreground syncs; tests can inject their own scope.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    // Lets a copy with fields this build does not know still decode.
    private val json = Json { ignoreUnknownKeys = true }

    private val mutex = Mutex()
    // Starts as Off exactly when no key is stored.
    private val _status = MutableStateFlow(if (settings.syncKeyCode == null) SyncStatus.Off else SyncStatus.Idle)
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    // Increments after a merge changed the catalogue.
    private val _changes = MutableStateFlow(0)
    // This is a counter rather than a flag, so every change is a new value that the StateFlow
    // emits.
    val changes: StateFlow<Int> = _changes.asStateFlow()

    // CONFLATED keeps at most one pending request, so trySend never suspends and never fails for
    // lack of room. A burst of changes becomes one sync.
    private val requests = Channel<Unit>(Channel.CONFLATED)

    init {
        // debounce runs a sync only after debounceMs (20 s by default) pass with no new request.
        // Steady changes keep postponing it.
        scope.launch {
            requests
                .receiveAsFlow()
                .debounce(debounceMs)
                .collect { syncQuietly() }
        }
    }

    // Parsed from settings on each access; null while sync is off.
    val key: SyncKey?
        get() = settings.syncKeyCode?.let(SyncKey::parse)

    // ── Triggers ──────────────────────────────────────────────────────────────────────────────

    /**
     * A change was recorded. Does nothing while sync is off; the sync itself runs debounced
     * and never from here.
     */
    fun request() {
        if (settings.syncKeyCode != null) requests.trySend(Unit)
    }

    /**
     * The app came to the foreground: runs one pass, at most once per [FOREGROUND_GAP_MS]
     * since the last attempt.
     */
    fun onForeground() {
        // For example, an attempt at 100_000 and a foreground at 130_000 gives 30_000 < 60_000, so
        // nothing runs. While lastAttemptAt is 0, the first foreground call runs once the clock is
        // at 60_000 or more.
        if (settings.syncKeyCode == null || clock() - lastAttemptAt < FOREGROUND_GAP_MS) return
        scope.launch { syncQuietly() }
    }

    // Runs a sync and swallows its failures; cancellation still propagates.
    private suspend fun syncQuietly() {
        // CancellationException extends IllegalStateException, so catching Exception here also
        // swallows scope cancellation — re-throw it first.
        try { syncNow() } catch (e: CancellationException) { throw e } catch (_: Exception) { }
    }

    private var lastAttemptAt = 0L

    // ── Device pairing ─────────────────────────────────────────────────────────────────────────
    // A second device needs the same key. The key travels sealed with a one-time secret carried
    // in the pairing link; the relay only holds the sealed blob until the other side takes it.

    /**
     * Enables sync on this device: mints a new key, binds the device to it and writes the first
     * copy.
     */
    suspend fun enable(): SyncKey =
        SyncCipher.newKey().also { connect(it) }

    /** Takes over an existing key. */
    suspend fun join(key: SyncKey) = connect(key)

    /**
     * Binds the device to [key] and immediately runs one cycle.
     */
    private suspend fun connect(key: SyncKey) {
        // The lock covers only the reset. syncNow takes the same non-reentrant Mutex, so calling
        // it inside this block would wait on itself forever.
        mutex.withLock {
            settings.syncKeyCode = key.code
            // A fresh key starts a clean merge cycle: no remembered version, no stale local hash.
            settings.syncVersion = null
            settings.syncLocalHash = null
            settings.syncedAt = null
            _status.value = SyncStatus.Idle
        }
        syncNow()
    }

    /** Turns sync off, optionally deleting the copy from the relay. */
    suspend fun disable(deleteCopy: Boolean) = mutex.withLock {
        // The property re-parses settings on every get. Reading it once gives a stable value that
        // smart-casts to non-null.
        val key = key
        // If the delete throws, forget is not reached, and the key and sync stay on.
        if (deleteCopy && key != null) api.delete(SyncCipher.storeId(key))
        forget(SyncStatus.Off)
    }

    /**
     * Forgets the key, the remembered version, the local hash and the sync time, and reports
     * [status] from then on.
     */
    private fun forget(status: SyncStatus) {
        settings.syncKeyCode = null
        settings.syncVersion = null
        settings.syncLocalHash = null
        settings.syncedAt = null
        _status.value = status
    }

    /**
     * Puts this device's key for the other pairing side, sealed with the one-time secret that
     * [link] carries. Turns sync on first when it is off.
     */
    suspend fun sendKey(link: SyncLink.Pair) {
        // enable() runs a first cycle, whose failures syncNow turns into a status rather than an
        // exception.
        val key = key ?: enable()
        val sealed = SyncCipher.sealPair(link.secret, key.bytes)
        api.putPair(SyncCipher.pairId(link.secret), sealed)
    }

    /**
     * The other half of [sendKey]: takes the key the other side sent. `null` = nothing arrived,
     * the blob did not open, or it did not hold a key.
     */
    suspend fun receiveKey(secret: ByteArray): SyncKey? {
        val sealed = api.takePair(SyncCipher.pairId(secret)) ?: return null
        val keyBytes = SyncCipher.openPair(secret, sealed) ?: return null
        // A key of the wrong length (not 16 bytes) is refused rather than saved.
        return keyBytes.takeIf { it.size == 16 }?.let(::SyncKey)
    }

    // ── The cycle ──────────────────────────────────────────────────────────────────────────────

    /** Runs one merge cycle now. Does nothing while sync is off. */
    suspend fun syncNow() {
        mutex.withLock {
            // While off, nothing is recorded, not even the attempt time.
            val key = key ?: return@withLock
            // This is set before the cycle, so failed attempts also count toward the foreground
            // gap.
            lastAttemptAt = clock()
            _status.value = SyncStatus.Running
            _status.value = try {
                cycle(key)
            } catch (e: CancellationException) {
                // Cancellation is not a sync failure: go back to idle and let it propagate.
                _status.value = SyncStatus.Idle
                throw e
            } catch (_: Exception) {
                // Wrong key and offline are not allowed to look alike. Only a completed read
                // may say "bad key".
                SyncStatus.Offline
            }
        }
    }

    private suspend fun cycle(key: SyncKey): SyncStatus {
        val id = SyncCipher.storeId(key)
        repeat(ATTEMPTS) {
            // This is read again each round, because a lost race in the round before changed or
            // cleared it.
            val knownVersion = settings.syncVersion
            when (val read = api.read(id, knownVersion)) {
                is StoreRead.Missing -> {
                    // A copy that was seen before is gone: it was deleted, so sync stops here.
                    if (knownVersion != null) {
                        forget(SyncStatus.CopyDeleted)
                        return SyncStatus.CopyDeleted
                    }
                    // First push of this key: nothing to merge, the local catalogue is the whole
                    // truth. A lost race with the other device is simply tried again.
                    if (push(key, id, expected = null, dao.snapshot())) return done()
                }

                // The copy is unchanged; if the local catalogue is too, there is nothing to do.
                is StoreRead.NotModified -> {
                    val local = dao.snapshot()
                    if (hash(local) == settings.syncLocalHash) return done()

                    // Something changed locally: write it, conditional on the known version. A
                    // lost race forgets the version so the next round fetches the copy.
                    if (push(key, id, expected = knownVersion, local)) return done()
                    settings.syncVersion = null
                }

                is StoreRead.Found -> {
                    val plain = SyncCipher.open(key, read.data)
                        // A copy that does not open means the wrong key.
                        ?: return SyncStatus.BadKey

                    val remote = json
                        .decodeFromString(SnapshotDto.serializer(), plain.decodeToString())
                        .also { if (it.v > SNAPSHOT_VERSION) return SyncStatus.NeedsUpdate }
                        .toSnapshot()

                    val outcome = dao.mergeIn(remote)
                    if (outcome.changed) {
                        _changes.value = _changes.value + 1
                        onChanged()
                    }
                    // The remote already holds everything: remember its version and the hash of
                    // the merged catalogue.
                    if (outcome.merged == remote) {
                        settings.syncVersion = read.version
                        settings.syncLocalHash = hash(outcome.merged)
                        return done()
                    }

                    // The remote was missing something: write the merged catalogue back,
                    // conditional on the version just seen.
                    if (push(key, id, read.version, outcome.merged)) return done()

                    // Lost the race: remember the version just seen and replay the merge.
                    settings.syncVersion = read.version
                    // With the hash cleared, a NotModified answer on the next round cannot end the
                    // cycle without writing.
                    settings.syncLocalHash = null
                }
            }
        }
        // Every attempt lost the race; the next pass tries again.
        return SyncStatus.Offline
    }

    /**
     * Writes [snapshot], conditional on [expected]. `true` = the copy is now what was sent;
     * `false` = the conditional write was refused.
     */
    private suspend fun push(key: SyncKey, id: String, expected: Long?, snapshot: SyncSnapshot): Boolean {
        // The sent bytes and the stored hash both come from encode(). A later hash of the same
        // catalogue therefore matches, and the write is skipped.
        val sealed = SyncCipher.seal(key, encode(snapshot).encodeToByteArray())
        val written = api.write(id, expected, sealed)
            ?: return false
        // Storing the new version and hash lets the next cycle get NotModified and stop without
        // writing.
        settings.syncVersion = written
        settings.syncLocalHash = hash(snapshot)
        return true
    }

    private fun done(): SyncStatus {
        // syncedAt is written only on a finished cycle, never on Offline, BadKey or CopyDeleted.
        settings.syncedAt = clock()
        return SyncStatus.Idle
    }

    // ── Change detection ───────────────────────────────────────────────────────────────────────
    // A stored hash of the merged catalogue, compared against a hash of the current catalogue.
    //
    // The hash is taken over the canonical form (sorted keys), so two devices that recorded
    // entries in a different order still agree.

    private suspend fun hash(snapshot: SyncSnapshot): String {
        val canon = encode(snapshot).encodeToByteArray()
        return SyncKey.encode(SyncCipher.sha256(canon))
    }

    private fun encode(snapshot: SyncSnapshot): String {
        val dto = snapshot.toDto()
        return json.encodeToString(
            SnapshotDto.serializer(),
            SnapshotDto(
                progress = dto.progress.sortedKeys().mapValues { (_, entry) -> entry.sortedKeys() },
                favorites = dto.favorites.sortedKeys(),
                removed = dto.removed.sortedKeys(),
                recent = dto.recent.sortedKeys(),
                variants = dto.variants,
            ),
        )
    }

    // associate builds an insertion-ordered map, so the JSON follows the sorted order. Equal
    // catalogues then give byte-equal text and the same hash.
    private fun <V> Map<String, V>.sortedKeys(): Map<String, V> =
        entries.sortedBy { it.key }.associate { it.key to it.value }

    companion object {
        /**
         * Rounds of read, merge and conditional write before the pass gives up as Offline.
         */
        private const val ATTEMPTS = 3

        /** Minimum between two foreground syncs (60 s). */
        private const val FOREGROUND_GAP_MS = 60_000L
    }
}
