/*
 * Holds one result row: start and finish times, points against max, and tasks as text.
 */
package com.mitafen.privera.cache

public data class VariantResultDb(
  public val subject: String,
  public val exam: String,
  public val finishedAt: Long,
  public val startedAt: Long,
  public val points: Long,
  public val max: Long,
  public val tasks: String,
)
