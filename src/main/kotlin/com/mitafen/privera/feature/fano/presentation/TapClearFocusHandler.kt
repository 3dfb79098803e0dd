/*
 * Clears focus from the active input field whenever the area this pointer-input handler is
 * attached to receives a tap.
 */
package com.mitafen.privera.feature.fano.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Снимает фокус с поля ввода при тапе по области экрана.
 */
internal class TapClearFocusHandler(private val focus: FocusManager) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Suspends for as long as the pointer input is active, calling clearFocus on each completed
    // tap.
    detectTapGestures(onTap = { focus.clearFocus() })
  }
}
