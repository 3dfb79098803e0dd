package com.mitafen.privera.core.fano

/**
 * Результат перестройки кодового дерева: готовая разметка либо диагностика.
 * [Problem.incomplete] отличает незаполненную форму от конкретной ошибки,
 * [Problem.field] указывает поле с ошибкой.
 */
sealed interface FanoResult {
    data class Done(val layout: FanoLayout) : FanoResult
    /**
     * The defaults describe a concrete error that is not tied to any form field.
     */
    data class Problem(
        val message: String,
        val incomplete: Boolean = false,
        val field: FanoField? = null,
    ) : FanoResult
}
