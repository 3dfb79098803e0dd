package com.mitafen.privera.core.triangle

/** A segment drawn in the figure, with an optional [extension]. */
data class Segment(val from: Pt, val to: Pt, val extension: Pair<Pt, Pt>? = null)
