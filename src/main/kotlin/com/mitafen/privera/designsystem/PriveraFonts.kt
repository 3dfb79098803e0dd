/*
 * Holds three font families, sans, mono and formula, as one immutable value.
 */
package com.mitafen.privera.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.font.FontFamily

@Immutable
data class PriveraFonts(
    val sans: FontFamily,
    val mono: FontFamily,
    val formula: FontFamily,
)
