package com.mitafen.privera.core.db

/**
 * [Grouping] of answered values keyed by the value itself.
 */
private class AnsweredTodayGrouping(private val source: Iterable<Int>) : Grouping<Int, Int> {
  override fun sourceIterator(): Iterator<Int> = source.iterator()

  /**
   * Identity key, so eachCount() gives how many times each value occurs.
   */
  override fun keyOf(element: Int): Int = element
}
