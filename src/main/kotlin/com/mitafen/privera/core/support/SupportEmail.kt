package com.mitafen.privera.core.support

/** Validation of a buyer's email address. */
object SupportEmail {
    private const val MAX = 254

    /** The trimmed address if it is acceptable, else null. */
    fun normalize(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty() || s.length > MAX) return null
        if (s.any { it.isWhitespace() }) return null
        // Exactly one '@', so both splits below use the same one.
        if (s.count { it == '@' } != 1) return null
        val local = s.substringBefore('@')
        val domain = s.substringAfter('@')
        if (local.isEmpty() || '.' !in domain) return null
        // Rejects a@.com and a@com., which pass the dot check.
        if (domain.startsWith('.') || domain.endsWith('.')) return null
        return s
    }
}
