package com.mitafen.privera.feature.linsys.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Уводит фокус с поля ввода по тапу в любой свободной части экрана --- стандартный
 * жест, снимающий курсор и клавиатуру.
 */
internal class TapClearFocusHandler(private val focus: FocusManager) : PointerInputEventHandler {
    /**
     * Only a completed tap clears focus; a drag cancels the tap, so scrolling keeps the cursor.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = { focus.clearFocus() })
}
