/*
 * Exam name with a nullable Long correct value that callers must null-check.
 */
package com.mitafen.privera.cache

data class SelectExamProgressOfSubject(
    val exam: String,
    val correct: Long?,
)
