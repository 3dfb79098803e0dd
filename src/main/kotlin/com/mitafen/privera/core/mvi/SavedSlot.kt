package com.mitafen.privera.core.mvi

/** One serialized snapshot, surviving process death where backed by `SavedStateHandle`. */
interface SavedSlot {
    /**
     * Null means no snapshot; every slot here clears it on write(null).
     */
    fun read(): String?
    fun write(value: String?)

    /** A slot that persists nothing. */
    object None : SavedSlot {
        override fun read(): String? = null
        override fun write(value: String?) = Unit
    }

    /** An in-memory slot. */
    class InMemory(private var value: String? = null) : SavedSlot {
        /**
         * Kept only as long as this object lives, not across process death.
         */
        override fun read(): String? = value
        override fun write(value: String?) {
            this.value = value
        }
    }
}
