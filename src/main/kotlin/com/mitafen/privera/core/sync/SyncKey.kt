package com.mitafen.privera.core.sync

/**
 * The key every device of one sync shares: 16 random bytes. [code] is the same key as the
 * recovery code a person types in: Crockford base32 and one check character, in groups of four,
 * e.g. `7K3M-…-Q8R`. The check character makes a mistyped code fail to parse.
 */
class SyncKey(val bytes: ByteArray) {

    val code: String get() = encode(bytes).let { it + check(it) }.chunked(4).joinToString("-")

    // ByteArray compares by identity, so equality goes by content.
    override fun equals(other: Any?): Boolean = other is SyncKey && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        private const val KEY_SIZE = 16

        // Weighted sum of the symbols modulo the prime 31: one changed symbol changes it.
        private fun check(data: String): Char =
            ALPHABET[data.foldIndexed(0) { i, sum, c -> sum + (i + 1) * ALPHABET.indexOf(c) } % 31]

        /** Base32 (Crockford, no padding) of [bytes]. */
        fun encode(bytes: ByteArray): String = buildString {
            var buffer = 0
            var bits = 0
            for (b in bytes) {
                buffer = (buffer shl 8) or (b.toInt() and 0xFF)
                bits += 8
                while (bits >= 5) {
                    append(ALPHABET[(buffer shr (bits - 5)) and 31])
                    bits -= 5
                }
            }
            if (bits > 0) append(ALPHABET[(buffer shl (5 - bits)) and 31])
        }

        /** The bytes of [text], or `null` if a character is not base32 or the tail bits are not zero. */
        fun decode(text: String): ByteArray? {
            val out = ArrayList<Byte>(text.length * 5 / 8)
            var buffer = 0
            var bits = 0
            for (c in text) {
                val v = ALPHABET.indexOf(c).takeIf { it >= 0 } ?: return null
                buffer = ((buffer shl 5) or v) and 0xFFF
                bits += 5
                if (bits >= 8) {
                    out += (buffer shr (bits - 8)).toByte()
                    bits -= 8
                }
            }
            if (buffer and ((1 shl bits) - 1) != 0) return null
            return out.toByteArray()
        }

        /**
         * Reads a typed code: case, spaces and dashes are ignored, O reads as 0 and I/L as 1.
         * `null` unless it is exactly one 16-byte key with its check character.
         */
        fun parse(code: String): SyncKey? {
            val clean = code.uppercase()
                .filterNot { it == '-' || it.isWhitespace() }
                .map { when (it) { 'O' -> '0'; 'I', 'L' -> '1'; else -> it } }
                .joinToString("")
            val data = clean.dropLast(1)
            if (data.length != (KEY_SIZE * 8 + 4) / 5) return null
            val bytes = decode(data) ?: return null
            return if (clean.last() == check(data)) SyncKey(bytes) else null
        }
    }
}
