/*
 * Describes the integer values base + period * k, and renders them as text that omits the base
 * term when it is zero.
 */
package com.mitafen.privera.core.trig

data class Series(val base: Int, val period: Int) {

    /**
     * For example, with base 3 and period 4, at(2) gives 11.
     */
    fun at(k: Int): Int = base + period * k

    val text: String
        get() {
            val t = RootSelection.period(period)
            return if (base == 0) t else "${TrigCircle.angle(base, true)} + $t"
        }
}
