package com.mitafen.privera.core.chem

/**
 * Клетка короткой таблицы: ряд [row] и группа [group]. [main] — главная подгруппа (A),
 * иначе побочная (B). [slot] — место внутри клетки с несколькими элементами: триада
 * группы 8 или позиция в ряду лантанидов/актинидов.
 */
data class ShortCell(val row: Int, val group: Int, val main: Boolean, val slot: Int = 0)
