package com.mitafen.privera.core.progression

import com.mitafen.privera.core.steps.FormulaLine

/**
 * Один блок решения: формула — список строк; таблица — заголовки [headers], строки [rows] и шаг [step].
 */
sealed interface ProgressionBlock {
    /**
     * These are data classes, so blocks with equal contents compare as equal.
     */
    data class Formula(val lines: List<FormulaLine>) : ProgressionBlock
    data class Table(val headers: List<String>, val rows: List<List<String>>, val step: Int) : ProgressionBlock
}
