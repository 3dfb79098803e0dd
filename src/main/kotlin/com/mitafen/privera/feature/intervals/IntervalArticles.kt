package com.mitafen.privera.feature.intervals

/** Ідентифікатори статей лабораторії «Інтервали». */
val INTERVAL_ARTICLES: Set<String> = setOf(
    "math.algebra.quadratic-inequality",
    "math.algebra.exponential-equations",
    "math.algebra.logarithmic-equations",
)
