/*
 * Outcome of an ionic task: either a finished layout or an error message.
 */
package com.mitafen.privera.core.ionic

sealed interface IonicResult {
    data class Done(val layout: IonicLayout) : IonicResult
    data class Problem(val message: String) : IonicResult
}
