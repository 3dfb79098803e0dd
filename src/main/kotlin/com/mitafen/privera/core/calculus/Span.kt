package com.mitafen.privera.core.calculus

/** An interval between two [RealValue] bounds, each open unless marked closed. */
data class Span(
    val from: RealValue?,
    val to: RealValue?,
    val fromClosed: Boolean = false,
    val toClosed: Boolean = false,
)
