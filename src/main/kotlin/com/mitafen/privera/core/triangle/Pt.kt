package com.mitafen.privera.core.triangle

/** A point of the figure in model coordinates. */
data class Pt(val x: Double, val y: Double)
