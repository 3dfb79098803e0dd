package com.mitafen.privera.core.genetics

/**
 * Итог расчёта: готовая раскладка [PunnettLayout] или причина отказа.
 */
sealed interface PunnettResult {
    /**
     * Success case, carrying gametes, grid cells, ratios, lines and captions.
     */
    data class Done(val layout: PunnettLayout) : PunnettResult

    /** Понятное пользователю сообщение о причине отказа. */
    data class Problem(val message: String) : PunnettResult
}
