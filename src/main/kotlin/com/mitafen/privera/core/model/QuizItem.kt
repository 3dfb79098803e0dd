package com.mitafen.privera.core.model

/** One due (or any) question with its article context and its last verdict. */
data class QuizItem(
    val articleId: String,
    val articleTitle: String,
    val question: Question,
    val lastCorrect: Boolean?,   // null = never answered
    val due: Boolean = false,
) {
    /**
     * Joins the two keys with a slash, e.g. articleId "a1" and key "q2" give "a1/q2".
     */
    val id: String get() = "$articleId/${question.key}"
}
