package com.mitafen.privera.core.db

import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.model.ExamTask

/**
 * Orders [ExamTask]s by their label using the given [ExamLabel] comparator.
 */
private class ExamTaskLabelOrder(private val comparator: Comparator<ExamLabel>) : Comparator<ExamTask> {
  /**
   * Only labels are compared, so tasks with equal labels compare as equal.
   */
  override fun compare(a: ExamTask, b: ExamTask): Int = comparator.compare(a.label, b.label)
}
