package com.mitafen.privera.core.circuit

/** The result of a calculation — the solution or a formulated reason. */
sealed interface CircuitResult {
    data class Done(val layout: CircuitLayout) : CircuitResult

    /**
     * Carries a user-facing message in place of a thrown exception.
     */
    data class Problem(val message: String) : CircuitResult
}
