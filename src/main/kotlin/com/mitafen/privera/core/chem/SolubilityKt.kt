@file:JvmName("SolubilityKt")

package com.mitafen.privera.core.chem

import com.mitafen.privera.core.steps.Piece

/**
 * Разбивает формулу на куски: цифры становятся подстрочными индексами ([Piece.Sub]),
 * остальное — обычным текстом ([Piece.Plain]).
 */
fun formulaPieces(formula: String): List<Piece> {
    val pieces = mutableListOf<Piece>()
    var i = 0
    // Each piece is a maximal run, so "H2SO4" gives H, 2, SO, 4. An empty formula yields an empty
    // list.
    while (i < formula.length) {
        val digits = formula[i].isDigit()
        var j = i
        while (j < formula.length && formula[j].isDigit() == digits) j++
        val chunk = formula.substring(i, j)
        pieces += if (digits) Piece.Sub(chunk) else Piece.Plain(chunk)
        i = j
    }
    return pieces
}
