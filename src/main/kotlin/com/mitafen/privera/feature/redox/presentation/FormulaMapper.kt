package com.mitafen.privera.feature.redox.presentation

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily

import com.mitafen.privera.core.steps.Piece

/**
 * Turns pieces into styled text through solutionFormula, always with the given symbols font.
 */
private class FormulaMapper(private val symbols: FontFamily) :
    (List<Piece>) -> AnnotatedString {
    override fun invoke(pieces: List<Piece>) = solutionFormula(symbols, pieces)
}
