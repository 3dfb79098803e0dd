package com.mitafen.privera.core.column

/** Результат собираемого изображения. */
sealed interface ColumnResult {
    /**
     * The successful case carries the whole layout to draw, while Problem carries only a message.
     */
    data class Done(val layout: ColumnLayout) : ColumnResult

    /** Неразрешимый случай — нечего нарисовать, честно сообщаем. */
    data class Problem(val message: String) : ColumnResult
}
