package com.mitafen.privera.core.model

/**
 * One group of questions, relevant either to a document or to an exam.
 */
public data class QuestionGroup(
    val title: String,
    /** The declared question count. */
    val count: Int,
    /** Exam name, or null. */
    val exam: String?,
    /** Source article id, or null. */
    val articleId: String?,
)
