package com.mitafen.privera.core.quadratic

/** n = s²·m, m squarefree; n is an integer square when m == 1. */
data class Surd(val s: Long, val m: Long) {
    val isInteger get() = m == 1L
    fun text(): String =
        if (m == 1L) "$s" else if (s == 1L) "√$m" else "$s√$m"

    companion object {
        /**
         * Strips each square factor d² from n: 72 gives Surd(6, 2), text "6√2"; 0 gives Surd(1,
         * 0).
         */
        fun of(n: Long): Surd {
            require(n >= 0)
            var m = n; var s = 1L; var d = 2L
            while (d * d <= m) {
                while (m % (d * d) == 0L) { m /= d * d; s *= d }
                d++
            }
            return Surd(s, m)
        }
    }
}
