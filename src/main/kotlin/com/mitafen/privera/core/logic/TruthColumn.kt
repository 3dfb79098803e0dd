package com.mitafen.privera.core.logic

/**
 * Одна колонка таблицы истинности.
 *
 * @property header заголовок колонки — текст выражения.
 * @property values значения колонки по строкам.
 * @property step шаг вычисления.
 */
data class TruthColumn(
    val header: String,
    val values: List<Boolean>,
    val step: Int,
)
