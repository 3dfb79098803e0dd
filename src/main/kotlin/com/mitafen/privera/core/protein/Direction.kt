/*
 * Chain reading direction, each value carrying its display title.
 */
package com.mitafen.privera.core.protein

/** Направление чтения цепи. */
enum class Direction(val title: String) {
    FORWARD("5′ → 3′"),
    BACKWARD("3′ → 5′"),
}
