package com.mitafen.privera.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import org.jetbrains.compose.resources.Font
import privera.app.generated.resources.Res
import privera.app.generated.resources.logic_symbols

// Logic connectives that are rendered with the dedicated symbol font.
const val LOGIC_SYMBOLS = "¬∧∨→≡"

const val PRIME_SYMBOLS = "′″"

/**
 * This set shares → with LOGIC_SYMBOLS, so which set is passed decides which characters change
 * font.
 */
const val ANALYSIS_SYMBOLS = "′″∪→"

/** Loads the logic symbol font through Compose resources. */
@Composable
fun rememberLogicFont(): FontFamily = FontFamily(Font(Res.font.logic_symbols))

/**
 * Splits [text] into runs of logic symbols and other characters; the symbol runs get the
 * logic [font], the rest keeps the default style.
 */
fun logicText(text: String, font: FontFamily): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < text.length) {
        val symbol = text[i] in LOGIC_SYMBOLS
        var j = i
        // This loop always advances at least once because text[i] matches symbol, so i grows and
        // the outer loop ends. For example, "a∧¬b" gives the runs "a", "∧¬" in the font, and "b".
        while (j < text.length && (text[j] in LOGIC_SYMBOLS) == symbol) j++
        val run = text.substring(i, j)
        if (symbol) withStyle(SpanStyle(fontFamily = font)) { append(run) } else append(run)
        i = j
    }
}

/**
 * Restyles this text: runs of characters contained in [symbols] get the [font] family;
 * other spans keep their existing style.
 */
fun AnnotatedString.withSymbols(font: FontFamily, symbols: String): AnnotatedString = buildAnnotatedString {
    // Copying first keeps the existing spans. The fontFamily added below then layers over them for
    // the symbol ranges only.
    append(this@withSymbols)
    val s = text
    var i = 0
    while (i < s.length) {
        if (s[i] in symbols) {
            var j = i
            while (j < s.length && s[j] in symbols) j++
            addStyle(SpanStyle(fontFamily = font), i, j)
            i = j
        } else i++
    }
}

/** [text] with the [symbols] runs set in [font]; see [AnnotatedString.withSymbols]. */
@JvmName("withSymbolsOf")
fun withSymbols(text: AnnotatedString, font: FontFamily, symbols: String): AnnotatedString = text.withSymbols(font, symbols)
