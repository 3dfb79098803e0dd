package com.mitafen.privera.core.fano

/** One rendered block inside the solution. Carries the step it belongs to. */
sealed interface FanoBlock {

    /** Plain text lines. */
    data class Lines(val lines: List<String>, val step: Int) : FanoBlock

    /** Branch tree described by its [leaves]. */
    data class Tree(val leaves: List<TreeLeaf>, val step: Int) : FanoBlock

    /** Text table given as rows of cells. */
    data class Table(val rows: List<List<String>>, val step: Int) : FanoBlock
}
