package com.mitafen.privera.core.ionic

import com.mitafen.privera.core.chem.SolubilityTable

/**
 * Пара из таблицы растворимости — индексы катиона и аниона и то, что из
 * них следует: сами ионы, растворимость и коэффициенты.
 */
data class IonPair(
    val cation: Int,
    val anion: Int
) {
    /**
     * These are resolved from the table on every read, not stored.
     */
    val c get() = SolubilityTable.cations[cation]
    val a get() = SolubilityTable.anions[anion]
    val solubility get() = SolubilityTable.at(cation, anion)

    /** Кислота — если катион водородный. */
    val acid get() = c.formula == "H"

    /** Щёлочь — если анион гидроксильный. */
    val base get() = a.formula == "OH"

    /** Коэффициенты: `(c, a)` такие, что `c·c.charge == a·|a.charge|`. */
    val counts: Pair<Int, Int>
        get() {
            // The anion charge is negated so both charges enter as magnitudes. For charges 3 and
            // -2, g is 1 and counts are (2, 3).
            val g = gcd(c.charge, -a.charge)
            val cc = -a.charge / g
            val ac = c.charge / g
            return cc to ac
        }

    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
}
