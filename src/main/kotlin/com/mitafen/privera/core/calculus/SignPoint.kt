package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.steps.Piece

/** A mark on the sign line. */
data class SignPoint(
    /** Axis label. */
    val label: List<Piece>,
    /** Mark shown for the point; may be absent. */
    val mark: PointMark?,
    /** Whether the point is excluded. */
    val excluded: Boolean = false,
)
