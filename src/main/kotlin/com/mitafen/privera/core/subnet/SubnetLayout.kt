/*
 * Bundles blocks, captions and answer lines into one result to show.
 */
package com.mitafen.privera.core.subnet

data class SubnetLayout(
    val blocks: List<SubnetBlock>,
    val captions: List<String>,
    val answer: List<String>,
)
