package com.mitafen.privera.core.linsys

import com.mitafen.privera.core.quadratic.Fraction

/** Разобранное уравнение ax + by = c. */
internal data class Linear(val a: Fraction, val b: Fraction, val c: Fraction)
