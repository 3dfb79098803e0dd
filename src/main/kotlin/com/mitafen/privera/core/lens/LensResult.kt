package com.mitafen.privera.core.lens

/**
 * A result is either a finished layout or one message tied to an input index, which defaults to 0.
 */
sealed interface LensResult {
    data class Done(val layout: LensLayout) : LensResult

    /** [field] = index of the input the message refers to. */
    data class Problem(val message: String, val field: Int = 0) : LensResult
}
