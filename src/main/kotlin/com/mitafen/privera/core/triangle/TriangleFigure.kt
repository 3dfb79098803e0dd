/*
 * Holds side lengths as doubles, together with an integer set named given.
 */
package com.mitafen.privera.core.triangle

data class TriangleFigure(
    val sides: List<Double>,
    val given: Set<Int>,
)
