/*
 * Clears focus whenever a tap is detected.
 */
package com.mitafen.privera.feature.truth.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Clears focus on any tap. */
private class TapClearFocusHandler(
    private val focus: FocusManager,
) : PointerInputEventHandler {
    /**
     * detectTapGestures handles gesture after gesture and returns only when the pointer-input
     * coroutine is cancelled, so this one call covers every tap.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
