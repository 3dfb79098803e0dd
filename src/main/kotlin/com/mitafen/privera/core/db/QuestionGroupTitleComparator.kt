/*
 * A stateless comparator, so one instance can be shared wherever question groups are sorted.
 */
package com.mitafen.privera.core.db

import com.mitafen.privera.core.model.QuestionGroup

/**
 * Orders [QuestionGroup]s by title.
 */
private class QuestionGroupTitleComparator : Comparator<QuestionGroup> {
  /**
   * compareValues follows the titles' natural order and puts null titles before non-null ones.
   */
  override fun compare(a: QuestionGroup, b: QuestionGroup): Int = compareValues(a.title, b.title)
}
