package com.mitafen.privera.core.ionic

import com.mitafen.privera.core.steps.Piece

/**
 * Уравнение реакции из ионных членов: левая и правая части.
 * [pieces] — его запись по частям, члены соединены « + », части — « → ».
 */
data class IonEquation(
    val left: List<IonTerm>,
    val right: List<IonTerm>
) {
    /**
     * Rebuilt on every read. An empty side adds nothing, but the arrow is always present.
     */
    val pieces: List<Piece>
        get() = buildList {
            addSide(left)
            add(Piece.Plain(" → "))
            addSide(right)
        }

    private fun MutableList<Piece>.addSide(terms: List<IonTerm>) {
        terms.forEachIndexed { i, t ->
            if (i > 0) Piece.Plain(" + ").let(::add)
            addAll(t.pieces)
        }
    }
}
