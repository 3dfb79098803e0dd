/*
 * Outcome of a run: either a finished layout or a problem message.
 */
package com.mitafen.privera.core.protein

sealed interface ProteinResult {
    data class Done(val layout: ProteinLayout) : ProteinResult

    /**
     * When no field number is passed, field defaults to 0.
     */
    data class Problem(val message: String, val field: Int = 0) : ProteinResult
}
