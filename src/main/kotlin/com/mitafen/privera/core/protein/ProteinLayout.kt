/*
 * Bundles the sheet's blocks with its caption lines and answer lines.
 */
package com.mitafen.privera.core.protein

data class ProteinLayout(
    val blocks: List<ProteinBlock>,
    val captions: List<String>,
    val answer: List<String>,
)
