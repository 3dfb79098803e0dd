package com.mitafen.privera.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Цвета, зависящие от предмета.
 *
 * @property content    акцент предмета
 * @property container  подложка под акцент
 * @property tile       фон плитки эмблемы
 * @property onTile     знак поверх `tile`
 */
@Immutable
data class SubjectColors(
    val content: Color,
    val container: Color,
    val tile: Color,
    val onTile: Color,
)
