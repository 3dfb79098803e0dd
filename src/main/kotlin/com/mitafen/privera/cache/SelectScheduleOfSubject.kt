/*
 * Schedule row with due time and payload but no subject slug.
 */
package com.mitafen.privera.cache

public data class SelectScheduleOfSubject(
  public val dueAt: Long,
  public val payload: String,
)
