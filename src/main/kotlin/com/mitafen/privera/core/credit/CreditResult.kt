package com.mitafen.privera.core.credit

/** Исход расчёта: раскладка или проблема. */
sealed interface CreditResult {
    /**
     * Problem defaults to complete input with no field attached; Done always carries a layout.
     */
    data class Done(val layout: CreditLayout) : CreditResult
    /** @param incomplete ввод ещё не закончен;
     *  @param field поле, к которому относится проблема. */
    data class Problem(
        val message: String,
        val incomplete: Boolean = false,
        val field: CreditField? = null,
    ) : CreditResult
}
