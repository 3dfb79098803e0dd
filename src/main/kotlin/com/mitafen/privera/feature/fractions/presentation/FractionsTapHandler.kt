/*
 * A pointer input handler that clears keyboard focus whenever a tap is detected in the area it is
 * attached to.
 */
package com.mitafen.privera.feature.fractions.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Clears focus on any tap.
 */
internal class FractionsTapHandler(private val focus: FocusManager) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is given, so just a completed tap clears focus.
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
