package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance

/**
 * Подсветка клеток по шкале: интенсивность фона пропорциональна уровню величины.
 * Цвет текста берётся контрастным к фону клетки.
 */
object ScaleColors {
    /** Пара (фон клетки, цвет текста/иконки). */
    fun of(level: Float?, scheme: ColorScheme): Pair<Color, Color> {
        // No value: plain surface and muted text, no primary tint.
        if (level == null) return scheme.surface to scheme.onSurfaceVariant
        // 0.12 у минимума (уже отличим от surface) → 0.90 у максимума.
        val bg = scheme.primary.copy(alpha = 0.12f + 0.78f * level).compositeOver(scheme.surface)
        // Text colour is judged against the blended background, not the raw primary.
        return bg to readableOn(bg)
    }

    /** Цвет выделения рамки/иконки рядом с текстом. */
    fun selection(level: Float?, scheme: ColorScheme): Color =
        if (level == null) scheme.primary else of(level, scheme).second

    /** Чёрный или белый — по контрасту (WCAG) на данном фоне. */
    private fun readableOn(bg: Color): Color {
        val l = bg.luminance()
        // Black has luminance 0, white 1; ties go to black, white wins only below about 0.18.
        val contrastBlack = (l + 0.05f) / 0.05f
        val contrastWhite = 1.05f / (l + 0.05f)
        return if (contrastBlack >= contrastWhite) Color.Black else Color.White
    }
}
