package com.mitafen.privera.core.exam

/**
 * Score forecast as plain data; equality and copy cover every field, the lists included.
 */
data class ScoreForecast(
    val score: Int,
    val max: Int,
    val tasks: List<TaskForecast>,
    val losses: List<TaskForecast>,
    val untouched: List<Int>,
    val untouchedPoints: Int,
    /** True when the forecast is only approximate. */
    val rough: Boolean,
    val missing: String?,
    /** Projected mark; null when there is none. */
    val mark: Int? = null,
    /** Per-course forecasts; empty by default. */
    val courses: List<CourseForecast> = emptyList(),
)
