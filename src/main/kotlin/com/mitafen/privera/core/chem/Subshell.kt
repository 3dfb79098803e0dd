package com.mitafen.privera.core.chem

/**
 * Подоболочка атома: главное квантовое число [n], орбитальное [l]
 * и число электронов на ней.
 */
data class Subshell(val n: Int, val l: Int, val electrons: Int) {
    /**
     * l must be 0..3, or indexing "spdf" throws; n=3, l=2 gives "3d".
     */
    val name: String get() = "$n" + "spdf"[l]
}
