package com.mitafen.privera.core.circuit

/** Two or more parts joined in series or in parallel. */
data class Group(override val id: Int, val parallel: Boolean, val parts: List<Part>) : Part {
    init {
        // Fewer than two parts throws IllegalArgumentException.
        require(parts.size >= 2) { "в группе меньше двух частей" }
    }
}
