package com.mitafen.privera.core.graph

/**
 * Logarithmic part of a graphed function with coefficient [c] and parameters [p];
 * [absolute] flags the absolute-value form.
 */
data class GraphLog(val c: Double, val p: List<Double>, val absolute: Boolean = false)
