package com.mitafen.privera.feature.redox.presentation

import androidx.compose.ui.focus.FocusManager

/**
 * Clears the held focus, then hands every intent to the store.
 */
private class RedoxIntentHandler(
    private val focus: FocusManager,
    private val store: RedoxStore,
) : (RedoxContract.Intent) -> Unit {
    override fun invoke(intent: RedoxContract.Intent) {
        focus.clearFocus()
        store.dispatch(intent)
    }
}
