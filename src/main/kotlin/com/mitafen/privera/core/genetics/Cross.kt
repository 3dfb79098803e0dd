package com.mitafen.privera.core.genetics

/**
 * Crossing output structure: гаметы обоих родителей ([motherGametes] / [fatherGametes])
 * и [cells] — grid потомков.
 */
data class Cross(
    val motherGametes: List<Gamete>,
    val fatherGametes: List<Gamete>,
    val cells: List<List<Offspring>>,
)
