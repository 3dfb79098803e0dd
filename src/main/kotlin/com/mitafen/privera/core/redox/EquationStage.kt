package com.mitafen.privera.core.redox

import com.mitafen.privera.core.steps.Piece

/**
 * Один этап записи уравнения: [pieces] — фрагменты записи, [step] — номер шага.
 */
data class EquationStage(val pieces: List<Piece>, val step: Int)
