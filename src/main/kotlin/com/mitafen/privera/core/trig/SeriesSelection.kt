/*
 * Groups a Series with a list of text lines and a list of integer ks.
 */
package com.mitafen.privera.core.trig

data class SeriesSelection(
    val series: Series,
    val lines: List<String>,
    val ks: List<Int>,
)
