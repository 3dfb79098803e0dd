package com.mitafen.privera.core.exam

/** Итог одного задания: набрали / дали. */
data class TaskScore(
    val number: Int,
    val points: Int,
    val max: Int,
)
