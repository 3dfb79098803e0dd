/*
 * Builds the article's CSS colour palette from the current Material colour scheme and the app's
 * attention colour, and recomputes it only when either of them changes.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.feature.article.domain.ArticleTheme

/**
 * Палитра статьи из текущей Material-темы в виде CSS-цветов.
 */
@Composable
fun rememberArticleTheme(): ArticleTheme {
    val colors = MaterialTheme.colorScheme
    val attention = PriveraTheme.colors.attention
    // Keyed on the scheme and the attention colour, so the same palette object is reused across
    // recompositions until one of them changes.
    return remember(colors, attention) {
        // Font size is fixed at 16 sp and does not depend on the theme.
        ArticleTheme(
            background = colors.surface.toCssHex(),
            foreground = colors.onSurface.toCssHex(),
            surface = colors.surfaceVariant.toCssHex(),
            accent = colors.primary.toCssHex(),
            error = attention.toCssHex(),
            fontSizeSp = 16,
        )
    }
}

/** `Color.toArgb()` даёт Int с альфой — для CSS-цвета она не нужна. */
private fun Color.toCssHex(): String = "#" + (toArgb() and 0xFFFFFF).toString(16).padStart(6, '0')
