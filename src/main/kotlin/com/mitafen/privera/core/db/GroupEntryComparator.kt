package com.mitafen.privera.core.db

import com.mitafen.privera.core.model.ExamLabel

/**
 * Orders map entries by their [ExamLabel] key using the given comparator.
 */
private class GroupEntryComparator(private val comparator: Comparator<ExamLabel>) : Comparator<Map.Entry<ExamLabel, *>> {
  /**
   * Values are ignored, so entries with equal keys compare as equal.
   */
  override fun compare(a: Map.Entry<ExamLabel, *>, b: Map.Entry<ExamLabel, *>): Int = comparator.compare(a.key, b.key)
}
