package com.mitafen.privera.feature.analysis.presentation

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Вставляє текст на місце виділення й ставить курсор одразу за ним. */
fun TextFieldValue.insert(text: String): TextFieldValue {
    // Selection may be reversed, so ends are ordered first; "abc" with selection 1..2 plus "xy"
    // gives "axyc", cursor 3.
    val lo = minOf(selection.start, selection.end)
    val hi = maxOf(selection.start, selection.end)
    val next = this.text.replaceRange(lo, hi, text)
    return TextFieldValue(next, TextRange(lo + text.length))
}
