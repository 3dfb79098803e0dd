package com.mitafen.privera.feature.analysis

/** Статья-заключение исследования функции. */
const val FULL_STUDY_ARTICLE = "math.algebra.function-study"

/* Статьи, относящиеся к инструменту «Исследование функции»,
   включая заключительную [FULL_STUDY_ARTICLE]. */
val ANALYSIS_ARTICLES = setOf(
    "math.algebra.monotonicity",
    "math.algebra.extreme-values",
    "math.algebra.function-study",
)
