/*
 * Implements PointerInputEventHandler by running detectTapGestures, which suspends and keeps
 * listening for taps until the pointer input scope is cancelled; the class is private to this
 * file.
 */
package com.mitafen.privera.feature.units.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Clears focus on every tap. */
private class UnitsScreenTapHandler(private val focus: FocusManager) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
