package com.mitafen.privera.core.genetics

import com.mitafen.privera.core.steps.Piece

/** Одна строка расщепления: подпись, количество из [total]. */
data class RatioRow(
    val label: List<Piece>,
    val count: Int,
    val total: Int,
    /** Для строк по полу: какому полу относится. */
    val sex: Sex? = null,
)
