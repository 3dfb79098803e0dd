package com.mitafen.privera.core.genetics

/**
 * Один потомок: его пары генов и, если задан, пол.
 */
data class Offspring(
    val genes: List<GenePair>,
    /** Пол потомка; null — пол не задан. */
    val sex: Sex?,
)
