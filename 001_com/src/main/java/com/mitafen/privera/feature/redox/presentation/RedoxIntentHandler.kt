package com.mitafen.privera.feature.redox.presentation

import androidx.compose.ui.focus.FocusManager

/**
 * Routes every intent to look along with the held focus manager and store.
 */
private class RedoxIntentHandler(
    private val focus: FocusManager,
    private val store: RedoxStore,
) : (RedoxContract.Intent) -> Unit {
    override fun invoke(intent: RedoxContract.Intent) = look(focus, store, intent)
}
