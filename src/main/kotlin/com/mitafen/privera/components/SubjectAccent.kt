package com.mitafen.privera.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.mitafen.privera.designsystem.SubjectColors

/**
 * Tints [content] in a subject's colours: the theme's primary pair becomes the subject's accent and
 * container, so buttons, answer cards and step banners below take the subject's tone.
 */
@Composable
fun SubjectAccent(colors: SubjectColors, content: @Composable () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    MaterialTheme(
        colorScheme = scheme.copy(
            primary = colors.content,
            onPrimary = scheme.background,
            primaryContainer = colors.container,
            onPrimaryContainer = colors.content,
        ),
        shapes = MaterialTheme.shapes,
        typography = MaterialTheme.typography,
        content = content,
    )
}
