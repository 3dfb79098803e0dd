/*
 * Computes ground-state electron configurations for atomic numbers 1 to 118 and renders them in
 * noble-gas shorthand. `of` either parses a listed exception or fills subshells in a fixed order,
 * then sorts the result by n and l. `shells` and `pieces` both build on that result.
 */
package com.mitafen.privera.core.chem

import com.mitafen.privera.core.steps.Piece

object ElectronConfiguration {
    /** Номер первого элемента с предсказанной конфигурацией. */
    const val FIRST_PREDICTED = 104

    /** Число электронов на каждом энергетическом уровне n. */
    fun shells(z: Int): List<Int> = of(z).groupBy { it.n }.values.map { it.sumOf { s -> s.electrons } }

    /** Короткая конфигурация кусками: подоболочки и надстрочные числа электронов. */
    fun pieces(z: Int): List<Piece> {
        // SHORT runs heaviest first, so this picks the largest noble gas with fewer electrons than
        // z, for example Ar (18) for z = 26; for z ≤ 2 there is no core and no bracket.
        val core = SHORT.firstOrNull { it.first < z }
        val covered = core?.let { of(it.first) } ?: emptyList()
        var first = true
        return buildList {
            if (core != null) add(Piece.Plain("[${core.second}] "))
            // Subshells equal to one of the core's are dropped, leaving only those written after
            // the bracket.
            of(z).filterNot { it in covered }.forEach { s ->
                add(Piece.Plain(if (first) s.name else " ${s.name}"))
                add(Piece.Sup("${s.electrons}"))
                first = false
            }
        }
    }

    // Порядок заполнения подоболочек по правилу Маделунга (n+l, затем n).
    private val ORDER = listOf(1 to 0, 2 to 0, 2 to 1, 3 to 0, 3 to 1, 4 to 0, 3 to 2, 4 to 1,
        5 to 0, 4 to 2, 5 to 1, 6 to 0, 4 to 3, 5 to 2, 6 to 1, 7 to 0, 5 to 3, 6 to 2, 7 to 1)

    // Ядра благородных газов для короткой записи, от тяжёлого к лёгкому.
    private val SHORT = listOf(86 to "Rn", 54 to "Xe", 36 to "Kr", 18 to "Ar", 10 to "Ne", 2 to "He")

    private val EXCEPTIONS: Map<Int, String> = mapOf(
        24 to "[Ar] 3d5 4s1",
        29 to "[Ar] 3d10 4s1",
        41 to "[Kr] 4d4 5s1", 42 to "[Kr] 4d5 5s1", 44 to "[Kr] 4d7 5s1", 45 to "[Kr] 4d8 5s1",
        46 to "[Kr] 4d10", 47 to "[Kr] 4d10 5s1",
        57 to "[Xe] 5d1 6s2",
        58 to "[Xe] 4f1 5d1 6s2",
        64 to "[Xe] 4f7 5d1 6s2",
        78 to "[Xe] 4f14 5d9 6s1",
        79 to "[Xe] 4f14 5d10 6s1",
        89 to "[Rn] 6d1 7s2", 90 to "[Rn] 6d2 7s2",
        91 to "[Rn] 5f2 6d1 7s2", 92 to "[Rn] 5f3 6d1 7s2", 93 to "[Rn] 5f4 6d1 7s2", 96 to "[Rn] 5f7 6d1 7s2",
    )

    fun of(z: Int): List<Subshell> {
        require(z in 1..118) { "Нет элемента с номером $z" }
        val text = EXCEPTIONS[z]
        val all = if (text != null) parse(text) else byRule(z)
        return all.sortedWith(compareBy({ it.n }, { it.l }))
    }

    private fun parse(spec: String): List<Subshell> {
        val parts = spec.split(" ")
        val core = parts.first().removeSurrounding("[", "]")
        // The bracketed symbol must appear in SHORT; otherwise `first` throws
        // NoSuchElementException.
        val coreFull = byRule(SHORT.first { it.second == core }.first)
        // A token such as "3d10" becomes n = 3, l = 2 (the index of 'd' in "spdf") and 10
        // electrons.
        return coreFull + parts.drop(1).map { p -> Subshell(p[0].digitToInt(), "spdf".indexOf(p[1]), p.drop(2).toInt()) }
    }

    private fun byRule(z: Int): List<Subshell> {
        var left = z
        val out = mutableListOf<Subshell>()
        for ((n, l) in ORDER) {
            // The capacities in ORDER add up to 118 exactly, so any valid z is placed in full.
            if (left == 0) break
            // A subshell holds 2(2l+1) electrons, so d holds 10. For z = 26, filling through 4s
            // places 20 electrons, then 3d takes the remaining 6.
            val cap = 2 * (2 * l + 1); val take = minOf(left, cap)
            out += Subshell(n, l, take); left -= take
        }
        return out
    }
}
