package com.mitafen.privera.core.sync

import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.algorithms.AES
import dev.whyoleg.cryptography.algorithms.SHA256
import dev.whyoleg.cryptography.operations.Hasher
import dev.whyoleg.cryptography.random.CryptographyRandom

import java.util.concurrent.CancellationException

/**
 * Cross-device encryption for the base [SyncKey] model, a single
 * **transfer** key. Keys are derived with the library's SHA-256 primitive,
 * payloads are sealed with AES-256-GCM via `cryptography-kotlin`.
 *
 * Derivation:
 * - transferKey = SyncKey (16 random bytes); store-id = hex(SHA-256(label₁ ‖ transferKey)) —
 *   opaque to the relay;
 * - encKey = SHA-256(label₂ ‖ transferKey) — a different label from the store-id;
 * - pairId = hex(SHA-256(`privera-sync-pair-v1` ‖ secret)) for pairing
 *   mailboxes.
 */
internal object SyncCipher {
    private val provider: CryptographyProvider = CryptographyProvider.Default
    /**
     * One hasher serves sha256 and every derive call.
     */
    private val hasher: Hasher = provider.get(SHA256).hasher()
    private val aes: AES.GCM = provider.get(AES.GCM)

    fun randomBytes(size: Int): ByteArray = CryptographyRandom.nextBytes(size)

    /**
     * 16 random bytes are 128 bits of key material; derive stretches them to a 32-byte AES key.
     */
    fun newKey(): SyncKey = SyncKey(randomBytes(16))

    /** SHA-256 of [bytes]. */
    suspend fun sha256(bytes: ByteArray): ByteArray = hasher.hash(bytes)

    /** The opaque store-id: only holders of the transfer key can compute
     * it. Domain label then the transfer key's bytes, one SHA-256, hex-encoded. */
    suspend fun storeId(key: SyncKey): String = hex(derive("privera-sync-id-v1", key.bytes))

    /** The opaque mailbox id for a pairing secret. Same derivation as
     * [storeId] above — one label, one SHA-256. */
    suspend fun pairId(secret: ByteArray): String = hex(derive("privera-sync-pair-v1", secret))

    /** AES-256-GCM seal under the transfer-key-derived encryption key. */
    suspend fun seal(key: SyncKey, plain: ByteArray): ByteArray =
        sealWith(derive("privera-sync-enc-v1", key.bytes), plain)

    /** Decrypt, or `null` if decryption fails (tampering / wrong key). */
    suspend fun open(key: SyncKey, sealed: ByteArray): ByteArray? =
        openWith(derive("privera-sync-enc-v1", key.bytes), sealed)

    /** Pairing-blob seal, keyed off the pairing secret. */
    suspend fun sealPair(secret: ByteArray, plain: ByteArray): ByteArray =
        sealWith(derive("privera-sync-pair-enc-v1", secret), plain)

    /**
     * Returns null when the blob fails to decrypt, like open.
     */
    suspend fun openPair(secret: ByteArray, sealed: ByteArray): ByteArray? =
        openWith(derive("privera-sync-pair-enc-v1", secret), sealed)

    // SHA-256(label ‖ material) — each label a fixed public
    // domain-separation string.
    private suspend fun derive(label: String, material: ByteArray): ByteArray =
        hasher.hash(label.encodeToByteArray() + material)

    private suspend fun sealWith(raw: ByteArray, plain: ByteArray): ByteArray {
        // The raw key is a SHA-256 digest, always 32 bytes, so every key decoded here is an
        // AES-256 key.
        val key = aes.keyDecoder().decodeFromByteArray(AES.Key.Format.RAW, raw)
        // Callers store these bytes whole; open and openPair pass them to decrypt unchanged, with
        // no nonce kept separately here.
        return key.cipher().encrypt(plain)
    }

    private suspend fun openWith(raw: ByteArray, sealed: ByteArray): ByteArray? {
        return try {
            // Key decoding sits inside the try, so a failure there also returns null instead of
            // throwing.
            val key = aes.keyDecoder().decodeFromByteArray(AES.Key.Format.RAW, raw)
            key.cipher().decrypt(sealed)
        } catch (e: CancellationException) {
            // Structured concurrency: never swallow cancellation. A cancelled
            // decrypt must propagate, not masquerade as a decryption failure.
            throw e
        } catch (e: Exception) {
            // Only Exception is caught, so Errors still propagate.
            null // any other failure — callers branch on null
        }
    }

    // Lower-case hex, two digits per byte.
    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { ((it.toInt() and 0xFF).toString(16)).padStart(2, '0') }
}
