package com.mitafen.privera.feature.triangle.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme

// Decoration of the triangle text field: a bordered row holding the
// placeholder (while the text is empty), the inner field and an optional suffix.
@Composable
private fun TriangleFieldContent(
    value: TextFieldValue,
    style: TextStyle,
    suffix: String,
    colors: ColorScheme,
    focused: MutableState<Boolean>,
    placeholder: String,
    inner: @Composable () -> Unit,
) {
    val container = Modifier.fillMaxSize()
        .background(PriveraTheme.colors.math.container, MaterialTheme.shapes.small)
    // Reading focused.value here recomposes the decoration when focus changes, so the border
    // switches between primary and hairline colors.
    val color = if (focused.value) colors.primary else PriveraTheme.colors.hairline
    val border = container.border(1.5.dp, color, MaterialTheme.shapes.small)
    // Padding comes after background and border, so it insets the content inside the outline
    // rather than shrinking the outline.
    val padding = border.padding(horizontal = PriveraTheme.spacing.xs)
    Row(padding, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            if (value.text.isEmpty()) {
                Text(placeholder, style = style.copy(color = PriveraTheme.colors.muted))
            }
            // The inner field is declared after the placeholder, so it draws on top of it within
            // the same centred box.
            inner()
        }
        // The suffix sits outside the weighted box, so the field takes whatever width remains.
        if (suffix.isNotEmpty()) Text(suffix, style = style)
    }
}
