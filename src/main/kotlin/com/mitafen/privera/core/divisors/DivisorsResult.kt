/*
 * Reports either a finished divisors layout or a problem described by text.
 */
package com.mitafen.privera.core.divisors

sealed interface DivisorsResult {
    data class Done(val layout: DivisorsLayout) : DivisorsResult
    data class Problem(val message: String) : DivisorsResult
}
