/*
 * Outcome of Balancer: one coefficient list, an Ambiguous system, or an Impossible one.
 */
package com.mitafen.privera.core.reaction

sealed interface Balance {
    data class Unique(val coefficients: List<Int>) : Balance
    data object Ambiguous : Balance
    data object Impossible : Balance
}
