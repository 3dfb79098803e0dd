package com.mitafen.privera.core.db

/** Implemented by a component that can run a block with its writes deferred. */
interface DeferredWrites {
    /** Runs [block] with writes deferred and returns its result. */
    suspend fun <R> deferWrites(block: suspend () -> R): R
}
