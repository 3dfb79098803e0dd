package com.mitafen.privera.core.lens

/** Отрезок от (x1, y1) до (x2, y2). */
public data class Segment(val x1: Double, val y1: Double, val x2: Double, val y2: Double, val dashed: Boolean = false)
