package com.mitafen.privera.core.triangle

/** Трикутник, заданий трьома вершинами. */
data class TriangleShape(val a: Pt, val b: Pt, val c: Pt) {
    /**
     * Order a, b, c matches vertex indices 0..2. Each access builds a new list.
     */
    val vertices: List<Pt> get() = listOf(a, b, c)
}
