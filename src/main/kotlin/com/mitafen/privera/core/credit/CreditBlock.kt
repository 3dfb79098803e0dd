package com.mitafen.privera.core.credit

import com.mitafen.privera.core.steps.FormulaLine

/** Блок записи решения: строки формул или таблица по периодам. */
sealed interface CreditBlock {
    data class Formula(val lines: List<FormulaLine>) : CreditBlock

    /** [rounded] — в таблице есть округлённые значения. */
    data class Table(
        val headers: List<String>,
        val rows: List<List<String>>,
        val step: Int,
        val rounded: Boolean,
    ) : CreditBlock
}
