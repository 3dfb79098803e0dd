/*
 * Assigns oxidation states to every element of a parsed formula, treating ammonium groups
 * specially. `of` finds NH4 groups in the token stream and removes their atoms from the counts. It
 * then has `solve` balance the rest against a charge of minus the ammonium count. `solve` fixes
 * well-known states by rule and brute-forces the remaining elements over candidate lists, trying
 * ordinary states before rare ones. The result holds the per-element parts with equal states
 * merged, plus a state for each element token.
 */
package com.mitafen.privera.core.redox

import com.mitafen.privera.core.chem.ElementFactsTable
import com.mitafen.privera.core.chem.ElementKind
import com.mitafen.privera.core.chem.Elements
import com.mitafen.privera.core.chem.ParsedFormula
import com.mitafen.privera.core.chem.PeriodicLayout
import kotlin.math.abs

/**
 * Определение степеней окисления по правилам, включая соли аммония.
 * Если правила не дают ответа, результат — [Oxidation.Unknown].
 */
object OxidationStates {

    /**
     * Hydrates containing ammonium and formulas that are pure ammonium are rejected as Unknown. A
     * lone element without ammonium gets state 0, and everything else goes through `solve`.
     */
    fun of(formula: ParsedFormula): Oxidation {
        val tokens = formula.tokens

        val amSet = mutableSetOf<Int>()
        var amCount = 0
        // The range stops two short of the end so that `i + 2` is always a valid index. A list
        // with fewer than three tokens skips the loop.
        for (i in 0 until tokens.size - 2) {
            if (tokens[i].text == "N" && tokens[i + 1].text == "H") {
                val h4 = tokens[i + 2]
                if (h4.subscript && h4.text == "4") {
                    amSet += i
                    amSet += i + 1
                    // For tokens `( N H 4 ) 2`, `i` is 1: the token before is "(" and the one at
                    // `i + 3` is ")". The subscript at `i + 4` then counts two ammonium groups.
                    val inParens = i > 0 && tokens[i - 1].text == "(" &&
                        tokens.getOrNull(i + 3)?.text == ")"
                    val k = tokens.getOrNull(i + 4)
                    // A non-numeric multiplier counts as one group, as does an ammonium group that
                    // is not wrapped in parentheses.
                    amCount += if (inParens && k != null && k.subscript) k.text.toIntOrNull() ?: 1 else 1
                }
            }
        }
        if (formula.hydrates.isNotEmpty() && amCount > 0) {
            return Oxidation.Unknown("степени окисления в кристаллогидрате с аммонием")
        }

        val anion = formula.atoms.toMutableMap()
        if (amCount > 0) {
            // For (NH4)2SO4, the atoms N2 H8 S1 O4 with `amCount` 2 leave N and H at zero, giving
            // an anion of S1 O4 with charge -2.
            anion["N"] = anion.getValue("N") - amCount
            anion["H"] = anion.getValue("H") - 4 * amCount
            // Elements used up entirely by ammonium are dropped, so NH4Cl leaves only Cl.
            anion.entries.removeAll { it.value <= 0 }
        }
        if (anion.isEmpty()) return Oxidation.Unknown("степени окисления в аммонии без аниона")

        val states = if (amCount == 0 && anion.size == 1) {
            mapOf(anion.keys.single() to 0)
        } else {
            when (val solved = solve(anion, charge = -amCount)) {
                is Solved.Ok -> solved.states
                is Solved.Fail -> return Oxidation.Unknown(solved.reason)
            }
        }

        val parts = buildList {
            if (amCount > 0) {
                add(StatePart("N", amCount, -3))
                add(StatePart("H", 4 * amCount, +1))
            }
            for (sym in anion.keys) add(StatePart(sym, anion.getValue(sym), states.getValue(sym)))
        }
        // Subscripts and tokens not starting with a capital letter, such as parentheses, get null.
        // Tokens inside ammonium get -3 or +1, and any other symbol absent from `states` also
        // yields null.
        val perToken = tokens.mapIndexed { i, tok ->
            if (tok.subscript || tok.text.first() !in 'A'..'Z') null
            else if (i in amSet) { if (tok.text == "N") -3 else +1 }
            else states[tok.text]
        }
        return Oxidation.Known(merged(parts), perToken)
    }

    /** Объединяет части с одинаковыми элементом и степенью окисления, суммируя число атомов. */
    private fun merged(parts: List<StatePart>): List<StatePart> =
        parts.groupBy { it.symbol to it.state }
            .map { (key, list) -> StatePart(key.first, list.sumOf { it.atoms }, key.second) }

    private sealed interface Solved {
        data class Ok(val states: Map<String, Int>) : Solved
        data class Fail(val reason: String) : Solved
    }

    /**
     * Сначала жёсткие правила (F, щелочные металлы и Ag, щёлочноземельные и Zn, Al, H,
     * O без F, самый электроотрицательный галоген без O и F, N в аминах), затем подбор
     * остальных степеней так, чтобы Σ(число атомов·степень) = charge. Из нескольких решений
     * выбирается наименьшее: сначала по металлам, затем по неметаллам в порядке убывания
     * электроотрицательности.
     */
    private fun solve(atoms: Map<String, Int>, charge: Int): Solved {
        // A neutral compound of hydrogen with only metals is treated as a hydride, so in NaH the
        // hydrogen gets -1.
        val hydride = charge == 0 && "H" in atoms && atoms.keys.filterNot { it == "H" }.all { isMetal(it) }

        val fixed = mutableMapOf<String, Int>()
        for (sym in atoms.keys) {
            when {
                sym == "F" -> fixed[sym] = -1
                sym in Alkali -> fixed[sym] = +1
                sym in Alkaline -> fixed[sym] = +2
                sym == "Al" -> fixed[sym] = +3
                sym == "H" -> fixed[sym] = if (hydride) -1 else +1
                // Oxygen is fixed at -2 only when fluorine is absent, which leaves O free in OF2.
                sym == "O" && "F" !in atoms -> fixed[sym] = -2
                sym in Halogens && "O" !in atoms && "F" !in atoms &&
                    atoms.keys.none { it in Halogens && electronegativity(it) > electronegativity(sym) } ->
                    fixed[sym] = -1
                // Nitrogen is taken as -3 only when every element lies in `Amines` and both C and
                // H occur.
                sym == "N" && "C" in atoms && "H" in atoms && atoms.keys.all { it in Amines } -> fixed[sym] = -3
            }
        }
        val free = atoms.keys.filterNot { it in fixed }
        val fixedSum = fixed.entries.sumOf { it.value * atoms.getValue(it.key) }

        // If every element is fixed but the sum misses, oxygen alone is re-derived. `fixedSum + 2
        // * o` cancels its assumed -2. For Na2O2, r = 0 - (-2 + 4) = -2, giving O = -1. For KO2, r
        // = -1, which is not divisible by 2, so it fails.
        if (free.isEmpty()) {
            if (fixedSum == charge) return Solved.Ok(fixed)
            val o = atoms["O"] ?: return Solved.Fail("степени окисления не дают в сумме ноль")
            val r = charge - (fixedSum + 2 * o)
            if (r % o != 0) return Solved.Fail("степень окисления кислорода дробная")
            return Solved.Ok(fixed + ("O" to r / o))
        }
        // With one free element, its state is the remainder divided by its atom count. For H2SO4,
        // 0 - (2 - 8) = 6 over one S atom gives +6.
        if (free.size == 1) {
            val sym = free.single()
            val t = atoms.getValue(sym)
            val rem = charge - fixedSum
            if (rem % t != 0) return Solved.Fail("степень окисления $sym дробная")
            if (abs(rem / t) > 8) return Solved.Fail("степень окисления $sym вне пределов −4…+8")
            return Solved.Ok(fixed + (sym to rem / t))
        }
        val target = charge - fixedSum
        // The first pass uses ordinary candidates only. Rare states such as S -1 are tried only if
        // that pass finds no solution.
        for (useExtra in listOf(false, true)) {
            val varies = free.map { if (useExtra) candidatesWithExtra(it) else candidates(it) }
            val solutions = mutableListOf<List<Int>>()
            // The search enumerates every combination of candidates, so its cost is the product of
            // the list sizes.
            fun search(i: Int, sum: Int, chosen: MutableList<Int>) {
                if (i == free.size) { if (sum == target) solutions += chosen.toList(); return }
                for (v in varies[i]) {
                    chosen.add(v)
                    search(i + 1, sum + v * atoms.getValue(free[i]), chosen)
                    chosen.removeAt(chosen.lastIndex)
                }
            }
            search(0, 0, mutableListOf())
            if (solutions.isNotEmpty()) {
                // The sort is stable, so metals stay in `free` order ahead of nonmetals, and
                // nonmetals follow by descending electronegativity.
                val order = free.indices.sortedWith(
                    compareBy<Int> { if (isMetal(free[it])) 0 else 1 }
                        .thenByDescending { if (isMetal(free[it])) 0.0 else electronegativity(free[it]) },
                )
                // Solutions are compared at the first position in `order` where they differ, and
                // the smaller state wins. Between (Fe +2, S -1) and (Fe +3, S -2), the lower metal
                // state decides.
                val best = solutions.minWith { a, b ->
                    order.firstNotNullOfOrNull { (a[it] - b[it]).takeIf { d -> d != 0 } } ?: 0
                }
                return Solved.Ok(fixed + free.zip(best))
            }
        }
        return Solved.Fail("степени окисления ${free.joinToString(" и ")} по правилам не определяются")
    }

    /**
     * `bySymbol` must know the symbol; otherwise `!!` throws.
     */
    private fun isMetal(symbol: String): Boolean =
        PeriodicLayout.kind(Elements.bySymbol(symbol)!!.number) == ElementKind.METAL

    /**
     * Reference states come first, then a default range of 1..8 for metals or -4..8 for nonmetals.
     * Entries from `Extra` are appended, and zeros and duplicates are removed.
     */
    private fun candidates(symbol: String): List<Int> {
        val z = Elements.bySymbol(symbol)!!.number
        val allowed = ElementFactsTable.of(z).oxidationStates
        val range = when {
            !allowed.isNullOrEmpty() -> allowed
            isMetal(symbol) -> (1..8).toList()
            else -> (-4..8).filter { it != 0 }
        }
        return (range + (Extra[symbol] ?: emptyList())).filterNot { it == 0 }.distinct()
    }

    private fun candidatesWithExtra(symbol: String) =
        (candidates(symbol) + (Rare[symbol] ?: emptyList())).filterNot { it == 0 }.distinct()

    private val Alkali = setOf("Li", "Na", "K", "Rb", "Cs", "Ag")
    private val Alkaline = setOf("Be", "Mg", "Ca", "Sr", "Ba", "Zn")
    private val Halogens = setOf("Cl", "Br", "I")
    private val Amines = setOf("C", "H", "N", "Cl", "Br")

    /** Дополнительные степени окисления сверх справочных. */
    private val Extra = mapOf("Mn" to listOf(3), "Fe" to listOf(6), "Ni" to listOf(3))

    /** Редкие степени окисления, пробуются только во втором проходе. */
    private val Rare = mapOf("S" to listOf(-1))

    /**
     * Comma decimals such as "3,98" become 3.98. A missing or unparsable value becomes 0.0, which
     * ranks that element last among nonmetals.
     */
    private fun electronegativity(symbol: String): Double =
        ElementFactsTable.of(Elements.bySymbol(symbol)!!.number).electronegativity
            ?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
}
