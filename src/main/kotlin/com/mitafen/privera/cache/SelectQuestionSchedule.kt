/*
 * Pairs a box number with a dueAt value, both non-null Longs.
 */
package com.mitafen.privera.cache

public data class SelectQuestionSchedule(
  public val box: Long,
  public val dueAt: Long,
)
