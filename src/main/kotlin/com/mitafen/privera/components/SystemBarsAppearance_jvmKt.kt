package com.mitafen.privera.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The JVM target leaves window appearance unchanged and ignores both arguments.
 */
@Composable
fun SystemBarsAppearance(
    dark: Boolean,
    background: Color,
) {
    // Nothing is applied on desktop.
}
