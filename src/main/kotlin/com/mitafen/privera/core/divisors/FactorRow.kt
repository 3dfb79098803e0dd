package com.mitafen.privera.core.divisors

/** One row of the factor table: dividing [dividend] by [divisor] at [step] (divisor null when there is none). */
data class FactorRow(val dividend: Long, val divisor: Long?, val step: Int)
