/*
 * Holds a constant multiplier together with lists of Factor and Root values.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

data class Factorization(val constant: Fraction, val factors: List<Factor>, val roots: List<Root>)
