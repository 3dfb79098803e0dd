/*
 * Holds one row of a bit table: a label, decimal text, binary text and step number.
 */
package com.mitafen.privera.core.subnet

data class BitsRow(val label: String, val decimal: String, val binary: String, val step: Int)
