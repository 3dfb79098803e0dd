package com.mitafen.privera.core.chem

import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/** Расчёт молярной массы: формула, таблица элементов, строки, подписи шагов и ответ. */
data class MolarLayout(
    val formula: List<Piece>,
    val rows: List<MolarRow>,
    val tableStep: Int,
    val lines: List<FormulaLine>,
    val captions: List<String>,
    val answer: List<Piece>,
)
