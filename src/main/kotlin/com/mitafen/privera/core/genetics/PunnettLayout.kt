package com.mitafen.privera.core.genetics

import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/**
 * Готовая раскладка решётки Пеннета: гаметы родителей, ячейки решётки,
 * соотношения генотипов и фенотипов, строки разбора и подписи.
 */
data class PunnettLayout(
    /** Гаметы материнского организма. */
    val motherGametes: List<List<Piece>>,
    /** Гаметы отцовского организма. */
    val fatherGametes: List<List<Piece>>,
    /** Ячейки решётки. */
    val grid: List<List<List<Piece>>>,
    /** Соотношение генотипов. */
    val genotypes: List<RatioRow>,
    /** Соотношение фенотипов. */
    val phenotypes: List<RatioRow>,
    /** Строки разбора. */
    val lines: List<FormulaLine>,
    /** Подписи. */
    val captions: List<String>,
)
