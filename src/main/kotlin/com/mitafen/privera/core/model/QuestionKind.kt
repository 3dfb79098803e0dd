package com.mitafen.privera.core.model

/** The question kinds, each with its raw name. */
public enum class QuestionKind(public val raw: String) {
    SINGLE("single"),
    MULTIPLE("multiple"),
    /** Short-answer numeric calculation. */
    NUMBER("number"),
    /** Short word answer. */
    WORD("word"),
    /** Free-text solution assessed against criteria. */
    SOLUTION("solution");

    public companion object {
        /**
         * Matching is exact and case-sensitive; an unknown raw name gives null rather than
         * throwing.
         */
        public fun fromRaw(raw: String): QuestionKind? = entries.firstOrNull { it.raw == raw }
    }
}
