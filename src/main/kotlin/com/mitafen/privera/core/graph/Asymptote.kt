package com.mitafen.privera.core.graph

/** An asymptote drawn alongside the curve. */
sealed interface Asymptote {
    /** A vertical asymptote at [x]. */
    data class Vertical(val x: Double, override val label: String) : Asymptote

    /** A slanted or horizontal asymptote `y = k·x + b`. */
    data class Line(val k: Double, val b: Double, override val label: String) : Asymptote

    /**
     * Declared on the interface so every asymptote kind carries a caption.
     */
    val label: String
}
