package com.mitafen.privera.core.column

/**
 * Горизонтальная линия под строкой underRow. fromX/toX в единицах ячейки, но могут быть
 * ДРОБНОЙ долей ячейки (напр. fromX = 2.5 начинает черту посреди ячейки).
 * step — номер шага.
 */
data class HLine(val underRow: Int, val fromX: Float, val toX: Float, val step: Int)
