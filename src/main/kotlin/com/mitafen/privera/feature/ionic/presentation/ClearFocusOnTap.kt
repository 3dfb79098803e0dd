/*
 * Clears keyboard focus from the focused field whenever a tap is detected in the region this
 * pointer input handler is attached to.
 */
package com.mitafen.privera.feature.ionic.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Тап по экрану снимает фокус с поля ввода. */
private class ClearFocusOnTap(private val focus: FocusManager) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
