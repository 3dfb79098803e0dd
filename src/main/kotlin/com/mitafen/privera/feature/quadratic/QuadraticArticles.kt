package com.mitafen.privera.feature.quadratic

// Статьи справочника, связанные с калькулятором квадратного уравнения.
val QUADRATIC_ARTICLES: Set<String> = setOf(
    "math.algebra.quadratic-equation",
    "math.algebra.discriminant",
    "math.algebra.vieta",
)
