/*
 * Groups the display blocks, captions and answer pieces into one value.
 */
package com.mitafen.privera.core.divisors

import com.mitafen.privera.core.steps.Piece

data class DivisorsLayout(
    val blocks: List<DivisorsBlock>,
    val captions: List<String>,
    val answer: List<Piece>
)
