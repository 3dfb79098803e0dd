/*
 * Pointer handler that drops focus from whichever field holds it each time a tap is released,
 * using the FocusManager passed in.
 */
package com.mitafen.privera.feature.circuit.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Remove o foco do campo ativo a cada toque. */
internal class ClearFocusOnTap(private val focus: FocusManager) :
    PointerInputEventHandler {
    /**
     * detectTapGestures keeps suspending and handling gestures until the pointer input scope is
     * cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}
