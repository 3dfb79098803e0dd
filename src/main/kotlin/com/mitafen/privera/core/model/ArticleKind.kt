/*
 * Lists article kinds and maps raw text to one, ignoring case.
 */
package com.mitafen.privera.core.model

enum class ArticleKind {
    FORMULA, RULE, THEOREM, DEFINITION;

    companion object {
        /**
         * Unmatched input, e.g. "lemma", falls back to DEFINITION instead of failing.
         */
        fun fromRaw(raw: String): ArticleKind =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: DEFINITION
    }
}
