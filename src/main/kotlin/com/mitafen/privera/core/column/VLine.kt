package com.mitafen.privera.core.column

/** Вертикальная линия. step — номер шага. */
data class VLine(val atX: Float, val fromRow: Int, val toRow: Int, val step: Int)
