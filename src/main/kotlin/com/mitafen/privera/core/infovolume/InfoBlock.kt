/*
 * A block is either a list of formula lines or a table of string cells with a step number.
 */
package com.mitafen.privera.core.infovolume

import com.mitafen.privera.core.steps.FormulaLine

sealed interface InfoBlock {
  data class Formula(val lines: List<FormulaLine>) : InfoBlock

  data class Table(val headers: List<String>, val rows: List<List<String>>, val step: Int) : InfoBlock
}
