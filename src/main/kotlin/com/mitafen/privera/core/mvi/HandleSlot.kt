package com.mitafen.privera.core.mvi

import androidx.lifecycle.SavedStateHandle

/** A [SavedSlot] backed by a [SavedStateHandle] under a fixed key. */
class HandleSlot(private val handle: SavedStateHandle) : SavedSlot {
    override fun read(): String? = handle[KEY]
    override fun write(value: String?) {
        handle[KEY] = value
    }

    private companion object {
        /**
         * Every HandleSlot on the same handle shares this key, so they overwrite each other.
         */
        const val KEY = "store"
    }
}
