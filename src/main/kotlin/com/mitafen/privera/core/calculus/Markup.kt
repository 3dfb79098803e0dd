/*
 * Walks the text once, splitting it at each ^{…} or _{…} group into plain, superscript and
 * subscript pieces, then hands the list to merge; unmarked strips the same markup with two
 * regexes.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.steps.Piece
import kotlin.text.Regex

/** Turns the `^{…}`/`_{…}` markup of calculus text into styled [Piece]s. */
public fun markup(text: String): List<Piece> {
    val out = mutableListOf<Piece>()
    val buf = StringBuilder()
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if ((c == '^' || c == '_') && text.getOrNull(i + 1) == '{') {
            val close = text.indexOf('}', i + 2)
            // Without a closing brace, the marker is kept as ordinary text.
            if (close >= 0) {
                // Flushes pending text first, so empty Plain pieces occur: x^{2} gives Plain(x),
                // Sup(2), Plain().
                out.add(Piece.Plain(buf.toString()))
                buf.clear()
                val inner = text.substring(i + 2, close)
                out.add(if (c == '^') Piece.Sup(inner) else Piece.Sub(inner))
                i = close + 1
                continue
            }
        }
        buf.append(c)
        i += 1
    }
    out.add(Piece.Plain(buf.toString()))
    return merge(out)
}

/** Strips the markup: `f^{-1}(0)` → `f^-1(0)`, `x_{0}` → `x_0`. */
public fun unmarked(text: String): String =
    text.replace(Regex("""\^\{([^}]*)\}"""), "^$1").replace(Regex("""_\{([^}]*)\}"""), "_$1")
