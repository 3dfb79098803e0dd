package com.mitafen.privera.core.ionic

/**
 * How a reaction product leaves: a precipitate goes DOWN, a gas goes UP. [sign] is the arrow
 * written after it.
 */
enum class Mark(val sign: String) {
    /**
     * A null Mark on a particle or molecule means no arrow follows it.
     */
    PRECIPITATE("↓"),
    GAS("↑"),
}
