package com.mitafen.privera.core.stats

/**
 * The raw text of the input fields, as the user typed it; empty means the
 * field was not asked for or not filled.
 */
data class StatsInput(
    val numbers: String = "",
    /** The frequencies of the numbers. */
    val counts: String = "",
    /** The arithmetic mean. */
    val mean: String = "",
    /** The total. */
    val total: String = "",
)
