/*
 * Holds a solved circuit's formula lines, captions, table rows and total row.
 */
package com.mitafen.privera.core.circuit

import com.mitafen.privera.core.steps.FormulaLine

data class CircuitLayout(
    val lines: List<FormulaLine>,
    val captions: List<String>,
    val rows: List<CircuitRow>,
    val total: CircuitRow,
)
