package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.Piece

/**
 * Короткий текст коэффициента: десятичная запись, если она есть, иначе точная дробь.
 */
fun Fraction.short(): String = decimal() ?: text()

/**
 * Многочлен → фрагменты по убыванию степени. Члены разделены знаками («+»/«−»),
 * соседние Plain склеиваются в merge.
 */
fun Polynomial.pieces(): List<Piece> {
    // The loop would emit nothing for zero.
    if (isZero) return listOf(Piece.Plain("0"))
    val out = mutableListOf<Piece>()
    for (k in degree downTo 0) {
        val c = coefficient(k)
        if (c.isZero) continue
        out += Piece.Plain(
            when {
                out.isEmpty() && c.negative -> "\u2212"
                out.isEmpty() -> ""
                c.negative -> " \u2212 "
                else -> " + "
            },
        )
        // The sign already went into the separator, so the term gets only the magnitude.
        out += term(if (c.negative) -c else c, k)
    }
    return merge(out)
}

fun term(c: Fraction, k: Int): List<Piece> {
    val coefStr = c.short()
    // Единица при x не пишется; дробь без десятичной записи отделяется от x пробелом.
    val coef = if (k > 0 && c == Fraction.ONE) "" else if (k > 0 && !c.isInteger && c.decimal() == null) "$coefStr " else coefStr
    return when (k) {
        0 -> listOf(Piece.Plain(coefStr))
        1 -> listOf(Piece.Plain("${coef}x"))
        else -> listOf(Piece.Plain("${coef}x"), Piece.Sup(k.toString()))
    }
}

/** Склеить соседние Plain; пустые фрагменты отбрасываются. */
fun merge(pieces: List<Piece>): List<Piece> {
    val out = mutableListOf<Piece>()
    for (p in pieces) {
        // This drops the empty separator before a positive first term.
        if (p.text.isEmpty()) continue
        val last = out.lastOrNull()
        if (last is Piece.Plain && p is Piece.Plain) {
            // For example, the separator " + " and "3x" join into " + 3x". A Sup piece stops the
            // joining.
            out[out.lastIndex] = Piece.Plain(last.text + p.text)
        } else {
            out += p
        }
    }
    return out
}
