package com.mitafen.privera.feature.triangle

/** Keys of the articles that belong to the triangle tool. */
val TRIANGLE_ARTICLES = setOf(
    "math.geometry.sine-theorem",
    "math.geometry.cosine-theorem",
    "math.geometry.triangle-area-sine",
    "math.geometry.sin-cos-obtuse",
    "math.geometry.inscribed-circle",
    "math.geometry.median-bisector-height",
)
