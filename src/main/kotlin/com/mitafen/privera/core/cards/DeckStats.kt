/*
 * Holds the per-deck card counts that CardSession.stats computes for its badges.
 */
package com.mitafen.privera.core.cards

data class DeckStats(
    val total: Int,
    val fresh: Int,
    val due: Int,
    val learned: Int,
)
