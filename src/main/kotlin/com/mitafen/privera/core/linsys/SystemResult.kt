/*
 * A solve ends either as Done with its layout or as a Problem with a message.
 */
package com.mitafen.privera.core.linsys

import androidx.compose.runtime.Immutable

sealed interface SystemResult {
    @Immutable
    data class Done(val layout: SystemLayout) : SystemResult

    @Immutable
    data class Problem(val message: String) : SystemResult
}
