package com.mitafen.privera.core.logic

/**
 * Исход построения таблицы истинности.
 *
 * Ошибка — данные, а не исключение.
 */
sealed interface TruthResult {

    /** Таблица построена. */
    data class Done(val table: TruthTable) : TruthResult

    /** Таблицу построить не удалось; [message] — текст ошибки. */
    data class Problem(val message: String) : TruthResult
}
