/*
 * Turns a list of Piece values into one Compose AnnotatedString by appending each piece's text in
 * order. Plain text keeps the surrounding style, while Sup and Sub text is shrunk and raised or
 * lowered.
 */
package com.mitafen.privera.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em

import com.mitafen.privera.core.steps.Piece

/** Builds an [AnnotatedString] from a list of [Piece]s for Compose text. */
fun annotated(pieces: List<Piece>): AnnotatedString = buildAnnotatedString {
    // Pieces are appended in list order, so an empty list gives an empty string.
    for (p in pieces) {
        // Sup and Sub both use a 0.7em font size, so in 16sp text they render at about 11.2sp;
        // they differ only in baseline shift.
        when (p) {
            is Piece.Plain -> append(p.text)
            is Piece.Sup -> withStyle(SpanStyle(fontSize = 0.7.em, baselineShift = BaselineShift.Superscript)) { append(p.text) }
            is Piece.Sub -> withStyle(SpanStyle(fontSize = 0.7.em, baselineShift = BaselineShift.Subscript)) { append(p.text) }
        }
    }
}

/** [annotated] of these pieces. */
@JvmName("annotatedPieces")
fun List<Piece>.annotated(): AnnotatedString = annotated(this)
