package com.mitafen.privera.core.steps

/**
 * A single fragment of a rendered formula: plain text, a superscript, or a subscript.
 */
sealed interface Piece {
    /**
     * Every variant carries its text; only its type sets its placement.
     */
    val text: String
    data class Plain(override val text: String) : Piece
    data class Sup(override val text: String) : Piece
    data class Sub(override val text: String) : Piece
}
