package com.mitafen.privera.feature.variant.presentation

import com.mitafen.privera.feature.variant.presentation.VariantContract.Task

/**
 * Every item of the number row has the default (null) content type.
 */
internal class NumberRowContentType(
  private val items: List<Task>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // The lookup keeps out-of-range indices failing, matching the key lookup.
    items[index]
    return null
  }
}
