package com.mitafen.privera.core.fractions

/** Result of a solve: the built sheet, or a problem to show the user. */
sealed interface FracResult {
    data class Done(val layout: FracLayout) : FracResult
    /**
     * Carries text shown to the user in place of a sheet.
     */
    data class Problem(val message: String) : FracResult
}
