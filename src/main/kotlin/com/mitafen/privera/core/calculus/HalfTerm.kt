package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/** Пара: дробный коэффициент [c] и целое [k]. */
internal data class HalfTerm(val c: Fraction, val k: Int)
