/*
 * Bundles a column operation with its sign, name and two texts, first and second.
 */
package com.mitafen.privera.feature.column.presentation

import com.mitafen.privera.core.column.ColumnOp

internal data class OpChoice(
    val op: ColumnOp,
    val sign: String,
    val name: String,
    val first: String,
    val second: String,
)
