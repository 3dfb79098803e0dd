/*
 * Holds one schedule row across subjects: slug, due time and payload text.
 */
package com.mitafen.privera.cache

public data class SelectScheduleAll(
  public val subjectSlug: String,
  public val dueAt: Long,
  public val payload: String,
)
