package com.mitafen.privera.feature.trig

/** The trigonometry articles. */
val TRIG_ARTICLES: Set<String> = setOf(
    "math.algebra.radian",
    "math.algebra.trig-definitions",
    "math.algebra.reduction-formulas",
    "math.algebra.trig-equations",
    "math.algebra.trig-functions",
    "math.geometry.sin-cos-obtuse",
)
