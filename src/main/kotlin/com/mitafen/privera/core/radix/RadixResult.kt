/*
 * Holds either a finished RadixLayout or a Problem carrying a text message.
 */
package com.mitafen.privera.core.radix

sealed interface RadixResult {
    data class Done(val layout: RadixLayout) : RadixResult
    data class Problem(val message: String) : RadixResult
}
