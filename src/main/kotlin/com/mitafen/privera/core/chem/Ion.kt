package com.mitafen.privera.core.chem

import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs

/** Заряженная частица (ион или формальная частица). */
data class Ion(
    /** Формула без заряда: "SO4", "Cl", "Na". */
    val formula: String,
    /** Заряд со знаком (-2, -1, +1, +2). */
    val charge: Int,
    /** Родительный падеж русского названия: "хлорида". */
    val genitive: String = "",
    /** Готовое название соли этого аниона: "хлорид". */
    val salt: String = "",
    /** Соответствующая кислота: "соляную кислоту". */
    val acid: String = "",
) {
    /** Многоатомная группа: больше одного элемента или есть индекс. */
    val polyatomic: Boolean
        get() = formula.count { it.isUpperCase() } > 1 || formula.any { it.isDigit() }

    /** Запись заряда сверху: "SO4^2-" при заряде больше 1 по модулю, "Cl-" при единичном. */
    val ce: String
        get() {
            val n = abs(charge)
            val sign = if (charge > 0) "+" else "-"
            // Charge -2 on SO4 gives "SO4^2-"; charge +1 on Na gives "Na+".
            return if (n == 1) "$formula$sign" else "$formula^$n$sign"
        }

    /** Кусочки надписи с зарядом. */
    val pieces: List<Piece>
        get() = buildList {
            addAll(formulaPieces(formula))
            val n = abs(charge)
            // A single charge shows only the sign; Fe with +3 gives a superscript "3+".
            add(Piece.Sup((if (n == 1) "" else "$n") + (if (charge > 0) "+" else "\u2212")))  // минус типографский
        }
}
