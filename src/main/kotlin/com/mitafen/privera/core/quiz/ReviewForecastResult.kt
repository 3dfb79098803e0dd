package com.mitafen.privera.core.quiz

/**
 * The spaced-repetition forecast: one bucket per calendar day (from today,
 * local time), each broken down by subject. The counts are cumulative:
 * questions due by the end of the N-th day.
 */
data class ReviewForecastResult(
    val computedAt: Long,
    val days: List<ForecastDay>,
)
