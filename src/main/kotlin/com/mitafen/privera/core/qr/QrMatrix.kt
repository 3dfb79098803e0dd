package com.mitafen.privera.core.qr

/**
 * The fully encoded symbol: [modules]`[y * size + x]`, `true` for a dark module.
 */
class QrMatrix(val size: Int, private val modules: BooleanArray) {
    /**
     * Row-major indexing, so both x and y must lie in 0 until size.
     */
    operator fun get(x: Int, y: Int): Boolean = modules[y * size + x]
}
