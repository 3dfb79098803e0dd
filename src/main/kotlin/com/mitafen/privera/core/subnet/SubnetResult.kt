/*
 * The outcome is either a finished layout or a problem message with an incomplete flag and a field
 * index.
 */
package com.mitafen.privera.core.subnet

sealed interface SubnetResult {
    data class Done(val layout: SubnetLayout) : SubnetResult
    data class Problem(val message: String, val incomplete: Boolean = false, val field: Int = 0) : SubnetResult
}
