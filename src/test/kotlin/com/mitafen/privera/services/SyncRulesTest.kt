/*
 * Checks the sync key codes, the sync links and the cipher. A key survives its code and link round
 * trips, and loosely typed codes still parse. Damaged codes and foreign links give null, and
 * sealed data opens only with the key or pairing secret that sealed it.
 */
package com.mitafen.privera.services

import com.mitafen.privera.core.sync.SyncCipher
import com.mitafen.privera.core.sync.SyncKey
import com.mitafen.privera.core.sync.SyncLink
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class SyncRulesTest {
    @Test
    fun keyCodesAndLinksParse() {
        val key = SyncCipher.newKey()
        assertEquals(key, SyncKey.parse(key.code))
        // Case, spaces and dashes don't matter; O and I/L read as 0 and 1.
        val typed = key.code.lowercase().replace("-", " ").replace('0', 'o').replace('1', 'l')
        assertEquals(key, SyncKey.parse(typed))
        // A code one character short, a changed last character and one character too many are all
        // refused with null.
        assertNull(SyncKey.parse(key.code.dropLast(1)))
        assertNull(SyncKey.parse(key.code.dropLast(1) + "U"))
        // One mistyped character fails the check character.
        assertNull(SyncKey.parse(key.code.replaceRange(0, 1, if (key.code[0] == 'A') "B" else "A")))
        assertNull(SyncKey.parse(key.code + "0"))

        assertEquals(key, assertIs<SyncLink.Key>(SyncLink.parse(SyncLink.Key(key).url())).key)
        val secret = SyncCipher.randomBytes(16)
        // A pairing link carries a 16-byte secret, compared by content because arrays don't
        // compare by value.
        assertContentEquals(secret, assertIs<SyncLink.Pair>(SyncLink.parse(SyncLink.Pair(secret).url())).secret)
        // A link on another host is refused even with a valid key code in its fragment.
        assertNull(SyncLink.parse("https://elsewhere.example/sync#key=${key.code}"))
    }

    @Test
    fun cipherOpensOnlyWithItsKey() = runBlocking {
        val key = SyncCipher.newKey()
        val sealed = SyncCipher.seal(key, "прогресс".encodeToByteArray())
        assertEquals("прогресс", SyncCipher.open(key, sealed)?.decodeToString())
        assertNull(SyncCipher.open(SyncCipher.newKey(), sealed))
        val secret = SyncCipher.randomBytes(16)
        assertContentEquals(key.bytes, SyncCipher.openPair(secret, SyncCipher.sealPair(secret, key.bytes)))
        assertNull(SyncCipher.openPair(SyncCipher.randomBytes(16), SyncCipher.sealPair(secret, key.bytes)))
    }
}
