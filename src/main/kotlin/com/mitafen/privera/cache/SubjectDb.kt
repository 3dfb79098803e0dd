/*
 * Holds one subject row: slug, title, a Long sortOrder and an icon key.
 */
package com.mitafen.privera.cache

public data class SubjectDb(
  public val slug: String,
  public val title: String,
  public val sortOrder: Long,
  public val iconKey: String,
)
