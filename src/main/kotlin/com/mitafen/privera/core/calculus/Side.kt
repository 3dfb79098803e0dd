package com.mitafen.privera.core.calculus

/** Limit side at an end of the domain. */
enum class Side(val text: String) {
    /**
     * text is printed as is, with the arrow and infinity already in it.
     */
    MINUS("при x → −∞"),
    PLUS("при x → +∞"),
    BOTH("при x → ±∞"),
}
