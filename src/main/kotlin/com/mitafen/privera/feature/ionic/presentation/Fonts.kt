package com.mitafen.privera.feature.ionic.presentation

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import com.mitafen.privera.components.withSymbols

/**
 * Подставляет шрифты в уравнение: стрелку реакции — шрифтом symbols,
 * стрелки осадка и газа — шрифтом sans.
 */
internal class Fonts(val symbols: FontFamily, val sans: FontFamily) {
    /**
     * The two character sets are disjoint, so neither pass restyles the other's arrows.
     */
    fun apply(text: AnnotatedString) =
        text.withSymbols(symbols, "→").withSymbols(sans, "↓↑")
}
