package com.mitafen.privera.core.quiz

import com.mitafen.privera.core.model.QuestionKind

/**
 * What may be typed into the answer field of a question kind: characters that [AnswerChecker]
 * could never read for that kind are dropped as they are typed.
 */
object AnswerInput {

    /** Option numbers, with the spaces and commas [AnswerChecker] skips. */
    private const val MULTIPLE = "0123456789 ,"

    /** Digits, sign, decimal comma or point, fraction bar and spaces. */
    private const val NUMBER = "0123456789 -\u2212,./"

    fun accept(kind: QuestionKind, raw: String): String = when (kind) {
        QuestionKind.MULTIPLE -> raw.filter { it in MULTIPLE }
        QuestionKind.NUMBER -> raw.filter { it in NUMBER }
        else -> raw
    }
}
