/*
 * Holds one row of article id, title and payload, where correct and dueAt may be null.
 */
package com.mitafen.privera.cache

public data class SelectQuestionsOfArticle(
  public val articleId: String,
  public val articleTitle: String,
  public val payload: String,
  public val correct: Long?,
  public val dueAt: Long?,
)
