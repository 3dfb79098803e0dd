/*
 * Holds a fixed set of three article identifier strings for the reaction feature.
 */
package com.mitafen.privera.feature.reaction

val REACTION_ARTICLES = setOf(
    "chemistry.quantity.equation-calc",
    "chemistry.quantity.yield",
    "chemistry.quantity.impurities",
)
