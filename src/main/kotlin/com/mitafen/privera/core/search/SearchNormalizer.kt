package com.mitafen.privera.core.search

import java.util.Locale

/**
 * Text normalisation for full-text search.
 *
 * Text is always lowercased with the explicit ROOT locale, `ё` is folded to `е` and
 * whitespace runs are collapsed, so "Ёлкин" matches "елкин".
 */
object SearchNormalizer {

    /** Lowercases, folds ё -> е, collapses whitespace runs to one space and trims. */
    fun normalize(raw: String): String = raw
        .lowercase(Locale.ROOT) // explicit ROOT locale: no Turkish-i bug
        .replace('ё', 'е')
        .replace(WHITESPACE, " ")
        .trim()

    /** Splits a normalised string into search tokens (letters + digits). */
    fun tokenize(raw: String): List<String> =
        normalize(raw).split(SEPARATOR).filter { it.isNotBlank() }

    /**
     * Any run of characters that are not letters or decimal digits splits the text, so
     * "пре-проект" gives two tokens.
     */
    private val SEPARATOR = Regex("[^\\p{L}\\p{Nd}]+")
    /**
     * This covers tabs and newlines too, so multi-line text becomes one line.
     */
    private val WHITESPACE = Regex("\\s+")
}
