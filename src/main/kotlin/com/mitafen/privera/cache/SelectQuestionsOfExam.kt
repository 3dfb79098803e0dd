/*
 * Holds article id, title and payload per row, with correct and dueAt allowed to be null.
 */
package com.mitafen.privera.cache

public data class SelectQuestionsOfExam(
  public val articleId: String,
  public val articleTitle: String,
  public val payload: String,
  public val correct: Long?,
  public val dueAt: Long?,
)
