package com.mitafen.privera.core.linsys

/** Прямая с коэффициентами a, b, c. */
public data class Line(val a: Double, val b: Double, val c: Double)
