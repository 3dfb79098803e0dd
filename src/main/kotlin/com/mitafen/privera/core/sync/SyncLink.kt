package com.mitafen.privera.core.sync

/**
 * A link another device opens (or scans as a QR code) to join a sync: [Key] carries the sync key
 * itself, [Pair] a one-time secret whose mailbox the key is sent through.
 */
sealed interface SyncLink {

    fun url(): String

    data class Key(val key: SyncKey) : SyncLink {
        override fun url(): String = "$BASE#key=${key.code}"
    }

    class Pair(val secret: ByteArray) : SyncLink {
        override fun url(): String = "$BASE#pair=${SyncKey.encode(secret)}"
    }

    companion object {
        const val BASE = "https://app.example/sync"

        /** The link in [url], or `null` if it is not a sync link. */
        fun parse(url: String): SyncLink? {
            val fragment = url.trim().takeIf { it.startsWith("$BASE#") }?.substringAfter('#') ?: return null
            val value = fragment.substringAfter('=')
            return when (fragment.substringBefore('=')) {
                "key" -> SyncKey.parse(value)?.let(::Key)
                "pair" -> SyncKey.decode(value)?.takeIf { it.size == 16 }?.let(::Pair)
                else -> null
            }
        }
    }
}
