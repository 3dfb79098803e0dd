package com.mitafen.privera.core.stats

/**
 * Either a finished layout or a problem explaining why none was produced.
 */
sealed interface StatsResult {
    data class Done(val layout: StatsLayout) : StatsResult

    /** No solution could be produced. [incomplete] marks unfinished input; [field], if set,
     *  names the input at fault. */
    data class Problem(
        val message: String,
        val incomplete: Boolean = false,
        val field: StatsField? = null,
    ) : StatsResult
}
