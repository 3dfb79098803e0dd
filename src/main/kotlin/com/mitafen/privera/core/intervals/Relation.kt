package com.mitafen.privera.core.intervals

/** Знак неравенства в условии. */
enum class Relation(val text: String, val strict: Boolean, val wantPlus: Boolean) {
    /**
     * wantPlus picks the sign that satisfies the relation, and strict separates < and > from ≤ and
     * ≥.
     */
    LESS("<", strict = true, wantPlus = false),
    LESS_EQ("≤", strict = false, wantPlus = false),
    GREATER(">", strict = true, wantPlus = true),
    GREATER_EQ("≥", strict = false, wantPlus = true);

    /** Отношение с обратным направлением, той же строгости. */
    fun flipped(): Relation = when (this) {
        // Strictness is kept, so LESS_EQ maps to GREATER_EQ.
        LESS -> GREATER
        LESS_EQ -> GREATER_EQ
        GREATER -> LESS
        GREATER_EQ -> LESS_EQ
    }
}
