package com.mitafen.privera.core.calculus

/** Результат разбора границ отрезка: value — отрезок, problem — описание ошибки, incomplete — ввод не завершён. */
internal data class SegmentInput(
  val value: Segment?,
  val problem: String?,
  val incomplete: Boolean = false
)
