package com.mitafen.privera.core.linsys

/** Solving method. */
enum class SystemMethod {
    /** Substitution of one equation into the other. */
    SUBSTITUTION,

    /** Addition (elimination of one variable). */
    ADDITION,
}
