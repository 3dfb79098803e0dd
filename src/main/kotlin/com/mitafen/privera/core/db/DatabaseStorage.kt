package com.mitafen.privera.core.db

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Platform-independent state of how the shared database is stored.
 * [isEphemeral] becomes true once the database is marked as not persisted.
 */
object DatabaseStorage {
    /**
     * One-way flag: nothing here resets it to false, so isEphemeral stays true once marked.
     */
    private val ephemeral = MutableStateFlow(false)
    val isEphemeral: StateFlow<Boolean> = ephemeral.asStateFlow()

    /** Marks the current database as ephemeral. */
    internal fun markEphemeral() {
        ephemeral.value = true
    }
}
