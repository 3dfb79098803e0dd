package com.mitafen.privera.core.calculus

/**
 * Результат анализа функции.
 *
 * `Done` несёт готовую раскладку и, если была, проблему сегментации текстом;
 * `Problem` означает, что анализ не удался ([Problem.message]) или был
 * прерван ([Problem.incomplete]).
 */
sealed interface AnalysisResult {
    /** Анализ выполнен; [layout] содержит блоки и итоговый текст. */
    data class Done(
        val layout: AnalysisLayout,
        /** Текст проблемы сегментации; null — проблемы нет. */
        val segmentProblem: String? = null,
        /** Сегментация выполнена не полностью. */
        val segmentIncomplete: Boolean = false,
    ) : AnalysisResult

    /** Анализ невозможен — [message] для экрана; [incomplete] — анализ прерван. */
    data class Problem(val message: String, val incomplete: Boolean = false) : AnalysisResult
}
