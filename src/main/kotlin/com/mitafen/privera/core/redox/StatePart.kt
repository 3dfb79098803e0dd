package com.mitafen.privera.core.redox

/** One (element, atomCount, oxidationState) occurrence in a substance. */
data class StatePart(val symbol: String, val atoms: Int, val state: Int)
