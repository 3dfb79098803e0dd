package com.mitafen.privera.core.genetics

/**
 * Gene pair: ген-локус [gene], его [alleles] и флаг [onX] для X-сцепленных генов.
 */
data class GenePair(
    val gene: Char,
    val alleles: List<Boolean>,
    val onX: Boolean,
)
