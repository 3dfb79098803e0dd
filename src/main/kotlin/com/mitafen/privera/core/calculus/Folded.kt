package com.mitafen.privera.core.calculus

/** Folding result: a rational function `value` together with a list of denominators. */
internal class Folded(val value: RationalFunction, val denominators: List<Polynomial>)
