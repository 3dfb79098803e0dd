package com.mitafen.privera.core.mvi

import androidx.lifecycle.ViewModel

/** Binds a Store's lifetime to a ViewModel: the holder's [onCleared] cancels the Store. */
class StoreHolder<S : Store<*, *, *>>(val store: S) : ViewModel() {
    /**
     * Cancels the Store's scope with the ViewModel; effects emitted afterwards are lost.
     */
    override fun onCleared() = store.onCleared()
}
