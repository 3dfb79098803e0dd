/*
 * Closed set of three read outcomes; only Found carries a payload.
 */
package com.mitafen.privera.core.sync

sealed interface StoreRead {
    data object NotModified : StoreRead
    data object Missing : StoreRead
    /**
     * Not a data class, so equality compares references, not version or bytes.
     */
    class Found(val version: Long, val data: ByteArray) : StoreRead
}
