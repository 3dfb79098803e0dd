/*
 * Clears keyboard focus whenever the pointer-input area it is attached to is tapped.
 */
package com.mitafen.privera.feature.protein.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Drops the keyboard/cursor on a tap anywhere. */
internal class TapToClearFocus(private val focus: FocusManager) : PointerInputEventHandler {
    /**
     * detectTapGestures keeps listening after each tap, so every tap clears focus.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = { focus.clearFocus() })
}
