package com.mitafen.privera.core.calculus

/**
 * Строгий отрезок `[a; b]` с двумя [Exact]-концами.
 */
data class ExactSegment(val a: Exact, val b: Exact) {
    /** Подпись `[a; b]`. */
    val range: String get() = "[${a.text()}; ${b.text()}]"
}
