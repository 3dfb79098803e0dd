package com.mitafen.privera.feature.lens

/** Articles related to the lens feature. */
val LENS_ARTICLES: Set<String> = setOf(
    "physics.optics.lens-image",
    "physics.optics.lens",
    "physics.optics.thin-lens",
)
