/*
 * Holds one search row: id, subject slug, kind, and string title, summary, keywords and plain
 * body.
 */
package com.mitafen.privera.cache

public data class SelectSearchRows(
  public val id: String,
  public val subjectSlug: String,
  public val kind: String,
  public val title: String,
  public val summary: String,
  public val keywords: String,
  public val bodyPlain: String,
)
