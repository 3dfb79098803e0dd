/*
 * Holds one row: article id and title with non-null payload, correct and dueAt.
 */
package com.mitafen.privera.cache

public data class SelectMistakesOfSubject(
  public val articleId: String,
  public val articleTitle: String,
  public val payload: String,
  public val correct: Long,
  public val dueAt: Long,
)
