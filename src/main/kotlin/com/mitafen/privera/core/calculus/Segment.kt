package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/** Отрезок [a, b] с границами-дробями. */
data class Segment(val a: Fraction, val b: Fraction)
