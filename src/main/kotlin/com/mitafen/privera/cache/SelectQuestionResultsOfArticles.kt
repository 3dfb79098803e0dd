/*
 * Holds one row: article id and payload text, with correct allowed to be null.
 */
package com.mitafen.privera.cache

public data class SelectQuestionResultsOfArticles(
  public val articleId: String,
  public val payload: String,
  public val correct: Long?,
)
