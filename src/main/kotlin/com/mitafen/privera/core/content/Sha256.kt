package com.mitafen.privera.core.content

import java.security.MessageDigest

/** SHA-256 of downloaded package bytes, for comparing with the index checksum. */
object Sha256 {
    /** Lower-case hex, two digits per byte. */
    fun hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { ((it.toInt() and 0xFF).toString(16)).padStart(2, '0') }
}
