/*
 * Adapts mathText into a String-to-AnnotatedString function by wrapping the raw text in an
 * AnnotatedString and always passing the same stored monospace font.
 */
package com.mitafen.privera.feature.trig.presentation

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import com.mitafen.privera.feature.mathtool.mathText

// Formats formula text with the given monospace font.
private class FormulaFunction(
    private val mono: FontFamily,
) : (String) -> AnnotatedString {
    override fun invoke(text: String): AnnotatedString = mathText(AnnotatedString(text), mono)
}
