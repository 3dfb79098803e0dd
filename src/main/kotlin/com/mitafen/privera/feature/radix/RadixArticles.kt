package com.mitafen.privera.feature.radix

/**
 * Статьи с конвертером систем счисления: articlePath → (from, to).
 */
val RADIX_ARTICLES: Map<String, Pair<Int, Int>> = mapOf(
    "informatics.numbers.systems" to (10 to 2),
    "informatics.numbers.to-decimal" to (2 to 10),
    "informatics.numbers.from-decimal" to (10 to 2),
    "informatics.numbers.octal-hex" to (2 to 16),
)
