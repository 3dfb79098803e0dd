package com.mitafen.privera.core.redox

/** The solve result: the layout, or an error message. */
sealed interface RedoxResult {
    data class Done(val layout: RedoxLayout) : RedoxResult
    /**
     * The failure case carries only a message and never a partial layout.
     */
    data class Problem(val message: String) : RedoxResult
}
