package com.mitafen.privera.core.quiz

/** Anzahl pro Fach. */
data class SubjectCount(val title: String, val count: Int)
