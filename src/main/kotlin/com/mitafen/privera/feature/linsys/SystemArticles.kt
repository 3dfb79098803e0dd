package com.mitafen.privera.feature.linsys

/**
 * Статьи тем систем уравнений по ключу темы.
 */
val SYSTEM_ARTICLES: Map<String, String> = mapOf(
    "math.algebra.system" to "",
    "math.algebra.lines-position" to "",
    "math.algebra.substitution" to "SUBSTITUTION",
    "math.algebra.addition-method" to "ADDITION",
)
