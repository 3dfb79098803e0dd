/*
 * Pointer input handler that clears the current input focus whenever a tap is detected on the
 * element it is attached to.
 */
package com.mitafen.privera.feature.punnett.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** A tap on the screen clears the input focus. */
internal class PunnettTapClearFocus(
    private val focus: FocusManager,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures suspends and keeps handling taps until the pointer input coroutine is
        // cancelled.
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
