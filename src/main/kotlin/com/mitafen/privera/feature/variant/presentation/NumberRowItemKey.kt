package com.mitafen.privera.feature.variant.presentation

import com.mitafen.privera.feature.variant.presentation.VariantContract.Task

/**
 * Looks up the key of the item at an index in the number row.
 */
internal class NumberRowItemKey(
  private val key: (Int, Task) -> Any,
  private val items: List<Task>,
) : (Int) -> Any {
  /**
   * An index outside items throws; the key sees both index and task.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
