package com.mitafen.privera.feature.lens.presentation

/** Horizontal range and vertical extent of the lens diagram. */
internal data class Frame(val xMin: Double, val xMax: Double, val yMax: Double)
