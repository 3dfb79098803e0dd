package com.mitafen.privera.feature.mathtool

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Снимает фокус по тапу. Подключается к контейнеру через `pointerInput`.
 */
internal suspend fun PointerInputScope.tapToClearFocus(focus: FocusManager) {
    // Only taps reach this handler, so a drag past touch slop inside the container keeps the
    // focus.
    detectTapGestures { focus.clearFocus() }
}
