/*
 * Holds an article id, subjectSlug, title and payload, with correct and dueAt always non-null.
 */
package com.mitafen.privera.cache

public data class SelectReview(
  public val articleId: String,
  public val subjectSlug: String,
  public val articleTitle: String,
  public val payload: String,
  public val correct: Long,
  public val dueAt: Long,
)
