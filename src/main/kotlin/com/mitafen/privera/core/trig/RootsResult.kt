/*
 * Holds either a finished RootsLayout or a message describing a problem.
 */
package com.mitafen.privera.core.trig

sealed interface RootsResult {
    data class Done(val layout: RootsLayout) : RootsResult
    data class Problem(val message: String) : RootsResult
}
