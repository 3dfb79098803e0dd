package com.mitafen.privera.core.quiz

/** Planungseintrag im Fälligkeitsplan. */
data class Schedule(val box: Int, val dueAt: Long)
