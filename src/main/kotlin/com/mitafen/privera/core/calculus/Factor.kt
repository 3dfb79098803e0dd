/*
 * Pairs a polynomial with an integer power.
 */
package com.mitafen.privera.core.calculus

data class Factor(val polynomial: Polynomial, val power: Int)
