package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/** A logarithmic term with coefficient `c` of the polynomial `p`. */
public data class LogTerm(val c: Fraction, val p: Polynomial, val absolute: Boolean = false)
