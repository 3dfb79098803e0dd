package com.mitafen.privera.core.db

import com.mitafen.privera.cache.SelectReview

/**
 * [Grouping] of review rows keyed by subject slug.
 */
private class ReviewSubjectGrouping(private val source: Iterable<SelectReview>) : Grouping<SelectReview, String> {
  override fun sourceIterator(): Iterator<SelectReview> = source.iterator()

  /**
   * Keyed by subject slug, so eachCount() yields review rows per subject.
   */
  override fun keyOf(element: SelectReview): String = element.subjectSlug
}
