/*
 * Gathers the article identifiers linked to the divisors feature into one fixed set.
 */
package com.mitafen.privera.feature.divisors

val DIVISORS_ARTICLES: Set<String> = setOf(
    "math.arithmetic.divisors-multiples",
    "math.arithmetic.factorization",
    "math.arithmetic.gcd",
    "math.arithmetic.lcm",
    "informatics.programming.divisors",
)
