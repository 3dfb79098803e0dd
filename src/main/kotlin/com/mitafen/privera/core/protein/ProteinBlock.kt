package com.mitafen.privera.core.protein

/** Один элемент листа: ряд цепей, ряд триплетов или единая строка. */
sealed interface ProteinBlock {
    /**
     * Every block kind carries step, so a sheet can handle mixed blocks alike.
     */
    val step: Int

    data class Strands(val strands: List<Strand>, override val step: Int) : ProteinBlock

    data class Triplets(val rows: List<Pair<String, List<String>>>, override val step: Int) : ProteinBlock

    data class Line(val text: String, override val step: Int) : ProteinBlock
}
