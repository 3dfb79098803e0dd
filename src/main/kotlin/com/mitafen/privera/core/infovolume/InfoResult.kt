/*
 * A result is either Done, holding a layout, or Problem, holding a message.
 */
package com.mitafen.privera.core.infovolume

sealed interface InfoResult {
    data class Done(val layout: InfoLayout) : InfoResult

    /**
     * Unless given, incomplete is false and field is null.
     */
    data class Problem(
        val message: String,
        val incomplete: Boolean = false,
        val field: InfoField? = null,
    ) : InfoResult
}
