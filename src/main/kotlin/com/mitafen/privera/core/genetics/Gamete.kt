package com.mitafen.privera.core.genetics

/**
 * Gamete — [alleles] как пары (локус, аллель) и [chromosome] — хромосома гаметы
 * (может быть `null`).
 */
data class Gamete(
    val alleles: List<Pair<Char, Boolean>>,
    val chromosome: Char?
)
