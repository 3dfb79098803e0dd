package com.mitafen.privera.feature.ionic

/** Статьи раздела — учебные статьи, связанные с ионными уравнениями. */
val IONIC_ARTICLES: Set<String> = setOf(
    "chemistry.solutions.ionic-equations",
    "chemistry.solutions.electrolytes",
    "chemistry.solutions.dissociation",
    "chemistry.tables.solubility",
)
