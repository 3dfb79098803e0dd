package com.mitafen.privera.core.progression

/** [field] — поле ввода, к которому относится сообщение; [incomplete] — данных не хватает. */
sealed interface ProgressionResult {
    data class Done(val layout: ProgressionLayout) : ProgressionResult
    /**
     * message is user-facing text. field stays null when no single input is at fault.
     */
    data class Problem(
        val message: String,
        val incomplete: Boolean = false,
        val field: ProgressionField? = null,
    ) : ProgressionResult
}
