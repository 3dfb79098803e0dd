package com.mitafen.privera.core.quadratic

/** Result of one quadratic task: a layout, or a problem. */
sealed interface QuadraticResult {
    data class Done(val layout: QuadraticLayout) : QuadraticResult
    /**
     * Carries a message instead of a layout; one result never holds both.
     */
    data class Problem(val message: String) : QuadraticResult
}
