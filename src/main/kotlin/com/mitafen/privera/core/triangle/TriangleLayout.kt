package com.mitafen.privera.core.triangle

import com.mitafen.privera.core.steps.FormulaLine

/**
 * Розкладка розв'язку: формульні рядки, підписи, рядки відповіді,
 * фігура трикутника та (за потреби) чевіани.
 */
data class TriangleLayout(
    /** Формульні рядки. */
    val lines: List<FormulaLine>,
    /** Підписи до рядків. */
    val captions: List<String>,
    /** Рядки відповіді. */
    val answer: List<AnswerRow>,
    /** Фігура трикутника. */
    val figure: TriangleFigure,
    /** Чевіани за індексом вершини. */
    val cevians: Map<Int, Cevian>,
    /** Числові значення за назвою. */
    internal val values: Map<String, Double> = emptyMap(),
)
