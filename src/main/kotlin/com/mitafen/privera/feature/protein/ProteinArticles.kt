package com.mitafen.privera.feature.protein

/** Biology topic ids whose article carries the protein-synthesis simulator. */
val PROTEIN_ARTICLES = setOf(
    "biology.metabolism.protein-synthesis",
    "biology.metabolism.genetic-code",
)
