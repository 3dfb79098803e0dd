/*
 * Groups a list of blocks with lists of caption and answer strings.
 */
package com.mitafen.privera.core.infovolume

data class InfoLayout(
    val blocks: List<InfoBlock>,
    val captions: List<String>,
    val answer: List<String>,
)
