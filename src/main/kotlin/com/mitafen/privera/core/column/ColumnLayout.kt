package com.mitafen.privera.core.column

/**
 * Всё изображение как данные.
 *
 * Сетка [rows]×[cols].
 */
data class ColumnLayout(
    val rows: Int,
    val cols: Int,
    val cells: List<Cell>,
    val hLines: List<HLine>,
    val vLines: List<VLine>,
    val captions: List<String>,
    val answer: String,
    /** Необязательная строка-подсказка. */
    val note: String? = null,
)
