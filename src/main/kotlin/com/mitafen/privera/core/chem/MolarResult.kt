package com.mitafen.privera.core.chem

/** Итог расчёта: макет или сообщение о проблеме. */
sealed interface MolarResult {
    /**
     * Either a finished layout or a message; Problem carries no layout.
     */
    data class Done(val layout: MolarLayout) : MolarResult
    data class Problem(val message: String) : MolarResult
}
