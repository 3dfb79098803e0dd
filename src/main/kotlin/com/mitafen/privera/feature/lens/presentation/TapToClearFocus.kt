/*
 * Clears keyboard focus in response to taps, using Compose's tap detector inside a suspending
 * pointer-input handler.
 */
package com.mitafen.privera.feature.lens.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer handler that clears focus on any tap. */
private class TapToClearFocus(private val focus: FocusManager) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The detector keeps listening for taps until the pointer-input coroutine is cancelled.
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
