/*
 * Holds a row and a column as one value with structural equality.
 */
package com.mitafen.privera.core.chem

data class LongCell(val row: Int, val column: Int)
