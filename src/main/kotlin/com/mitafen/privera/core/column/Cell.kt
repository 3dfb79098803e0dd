package com.mitafen.privera.core.column

/** Ячейка сетки: её координаты, содержимое, роль и шаг построения. */
data class Cell(val row: Int, val col: Int, val text: String, val kind: CellKind, val step: Int)
