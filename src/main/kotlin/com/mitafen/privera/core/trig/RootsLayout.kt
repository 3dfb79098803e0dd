/*
 * Bundles the segment ends, per-series selections, merged sorted roots and answer text.
 */
package com.mitafen.privera.core.trig

data class RootsLayout(val from: Int, val to: Int, val selections: List<SeriesSelection>, val roots: List<Root>, val answer: String)
