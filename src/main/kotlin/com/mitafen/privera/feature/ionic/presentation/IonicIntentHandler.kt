/*
 * Bundles the focus manager and store into a function object that forwards each screen intent to
 * look.
 */
package com.mitafen.privera.feature.ionic.presentation

import androidx.compose.ui.focus.FocusManager

/** Передаёт намерение экрана в обработчик look. */
private class IonicIntentHandler(
    private val focus: FocusManager,
    private val store: IonicStore,
) : (IonicContract.Intent) -> Unit {
    override fun invoke(intent: IonicContract.Intent) = look(focus, store, intent)
}
