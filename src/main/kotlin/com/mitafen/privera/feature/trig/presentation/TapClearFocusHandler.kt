/*
 * Clears the current focus whenever the user taps inside the element that this pointer-input
 * handler is attached to.
 */
package com.mitafen.privera.feature.trig.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// a tap clears the current focus
private class TapClearFocusHandler(
    private val focus: FocusManager,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps listening for taps until the input scope is cancelled.
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
