package com.mitafen.privera.core.lens

/** A ray as a list of segments. */
data class Ray(
    val segments: List<Segment>,
    /** Which step draws this ray. */
    val step: Int,
)
