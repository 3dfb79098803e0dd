package com.mitafen.privera.core.logic

/**
 * Таблица истинности.
 *
 * @property variables переменные выражения.
 * @property columns колонки таблицы.
 * @property captions подписи колонок.
 * @property summary итоговое описание таблицы.
 */
data class TruthTable(
    val variables: List<String>,
    val columns: List<TruthColumn>,
    val captions: List<String>,
    val summary: String,
)
