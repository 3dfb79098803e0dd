package com.mitafen.privera.core.radix

/** Eine Zeile der schriftlichen Division. */
data class DivisionRow(val dividend: Long, val quotient: Long, val remainder: String, val step: Int)
