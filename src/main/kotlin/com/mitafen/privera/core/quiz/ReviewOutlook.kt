package com.mitafen.privera.core.quiz

/** Review counts over today / tomorrow / the next week. */
data class ReviewOutlook(
    val today: Int,
    val tomorrow: Int,
    val week: Int,
)
