/*
 * A pointer input handler that clears the given FocusManager's focus on each detected tap.
 */
package com.mitafen.privera.feature.redox.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapClearFocusHandler(private val focus: FocusManager) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps listening for taps until the pointer input scope is cancelled.
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
