/*
 * Holds one labelled row of a grid, with its cells as strings.
 */
package com.mitafen.privera.core.subnet

data class GridRow(val label: String, val values: List<String>)
