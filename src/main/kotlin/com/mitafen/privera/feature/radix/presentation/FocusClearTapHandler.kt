/*
 * Listens for taps anywhere in the pointer-input area it is attached to and clears focus from
 * whatever element holds it on each tap.
 */
package com.mitafen.privera.feature.radix.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Тап по экрану снимает фокус. */
private class FocusClearTapHandler(
    private val focus: FocusManager,
) : PointerInputEventHandler {
    /**
     * Runs in the pointer-input coroutine; detectTapGestures keeps suspending and handling
     * gestures until that coroutine is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
