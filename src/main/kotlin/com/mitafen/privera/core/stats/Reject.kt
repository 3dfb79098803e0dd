package com.mitafen.privera.core.stats

/** An input the program cannot compute from, as a [StatsResult.Problem]. */
class Reject(message: String, field: StatsField? = null, incomplete: Boolean = false) : Exception(message) {
    /**
     * Carries the exception's own message, with the field and incomplete flag as given.
     */
    val problem = StatsResult.Problem(message, incomplete, field)
}
