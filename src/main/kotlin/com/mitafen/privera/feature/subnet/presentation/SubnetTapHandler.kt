/*
 * Connects tap detection to Compose pointer input and sends each tap to the given focus manager.
 */
package com.mitafen.privera.feature.subnet.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Clears focus on tap. */
internal class SubnetTapHandler(private val focus: FocusManager) : PointerInputEventHandler {
    /**
     * detectTapGestures suspends and handles taps until the pointer input coroutine is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
