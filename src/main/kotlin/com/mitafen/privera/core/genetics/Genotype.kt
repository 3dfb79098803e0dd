package com.mitafen.privera.core.genetics

/**
 * Genotype — список [genes] (ген-локусы с аллелями) и пол [sex].
 */
data class Genotype(
    val genes: List<GenePair>,
    val sex: Sex,
)
