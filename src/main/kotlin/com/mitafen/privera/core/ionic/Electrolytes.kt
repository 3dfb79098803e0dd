package com.mitafen.privera.core.ionic

import com.mitafen.privera.core.chem.FormulaParser
import com.mitafen.privera.core.chem.ParsedFormula
import com.mitafen.privera.core.chem.Solubility
import com.mitafen.privera.core.chem.SolubilityTable

/**
 * Decides how each compound is written in an ionic equation: strong electrolytes as ions,
 * weak electrolytes and non-electrolytes as molecules.
 */
object Electrolytes {

    val AMMONIUM_HYDROXIDE = FormulaParser.parse("NH4OH").atoms

    /** Weak acids that ionic equations write as whole molecules. */
    private val WEAK_ACIDS: Map<Map<String, Int>, String> = linkedMapOf(
        "H2CO3" to "угольная кислота — слабая, в растворе почти целиком молекулами",
        "H2SO3" to "сернистая кислота — слабая",
        "HF" to "плавиковая кислота — слабая",
        "HNO2" to "азотистая кислота — слабая",
        "CH3COOH" to "уксусная кислота — слабая",
        "H3PO4" to "фосфорная кислота — средней силы, в ионных уравнениях её пишут молекулой",
    ).mapKeys { (formula, _) -> FormulaParser.parse(formula).atoms }

    /** Gases: on the right side of the equation they escape from solution. */
    private val GASES = setOf(
        "CO2", "SO2", "NO2", "NO", "CO", "NH3", "H2S", "H2", "O2", "N2", "Cl2",
    ).map { FormulaParser.parse(it).atoms }.toSet()

    /** Ion pairs of every compound in the solubility table, keyed by atom counts; water is left out. */
    private val PAIRS: Map<Map<String, Int>, IonPair> = buildMap {
        for (cIndex in SolubilityTable.cations.indices) for (aIndex in SolubilityTable.anions.indices) {
            val plain = SolubilityTable.substance(cIndex, aIndex).plain
            // Pairs are keyed by atom counts, so different spellings of the same formula map to
            // the same entry.
            if (plain != "H2O") put(FormulaParser.parse(plain).atoms, IonPair(cIndex, aIndex))
        }
    }

    /** Ion pair of the compound, or null if the solubility table has none (water is not included). */
    fun pair(formula: ParsedFormula): IonPair? =
        if (formula.atoms == AMMONIUM_HYDROXIDE)
            IonPair(SolubilityTable.cations.indexOfFirst { it.formula == "NH4" },
                SolubilityTable.anions.indexOfFirst { it.formula == "OH" })
        else PAIRS[formula.atoms]

    fun isWater(formula: ParsedFormula): Boolean = formula.atoms == WATER
    /**
     * Object properties are initialised in declaration order, so an initialiser placed above this
     * line must not read WATER, AMMONIA or the others below.
     */
    private val WATER = FormulaParser.parse("H2O").atoms
    private val WEAK_H3PO4 = FormulaParser.parse("H3PO4").atoms
    private val AMMONIA = FormulaParser.parse("NH3").atoms
    private val HYDROGEN_SULFIDE = FormulaParser.parse("H2S").atoms

    /**
     * How the compound is written in solution. [left] tells whether it stands on the left side of the equation:
     * there gases are not marked, poorly soluble compounds are written as ions and insoluble ones as molecules.
     * On the right side poorly soluble and insoluble compounds are precipitates.
     *
     * @throws IonicProblem if the compound is not in the solubility table or its solubility is unknown.
     */
    fun classify(formula: ParsedFormula, left: Boolean): Kind {
        fun molecule(what: String, why: String, brief: String, mark: Mark? = null) =
            Kind(Written.Molecule(mark), what, why, brief)

        val atoms = formula.atoms
        val plain = formula.tokens.joinToString("") { it.text }
        // The gas mark is only set on the right side. On the left side a gas in GASES falls
        // through to the "молекулой" branches.
        val gas = if (!left && atoms in GASES) Mark.GAS else null

        // Water — a weak electrolyte, it is written as a molecule
        if (atoms == WATER)
            return molecule("молекулой", "вода — слабый электролит", "вода")

        // Simple substance: a gas on the right side escapes, otherwise it is written as a molecule
        if (atoms.size == 1)
            return if (gas != null)
                molecule("газ", "простое вещество, улетает из раствора", "газ", gas)
            else
                molecule("молекулой", "простое вещество на ионы не распадается",
                    "простое вещество")

        // Oxide: the table does not contain them; those that escape from solution are gases
        if (atoms.size == 2 && atoms.containsKey("O") && !atoms.containsKey("H"))
            return if (gas != null)
                molecule("газ", "оксид, улетает из раствора", "газ", gas)
            else
                molecule("молекулой", "оксид на ионы не распадается", "оксид")

        // Ammonia — a weak electrolyte, stays molecules; on the right side it escapes from solution (NH₃↑)
        if (atoms == AMMONIA)
            return if (gas != null)
                molecule("газ", "аммиак улетает из раствора", "газ", gas)
            else
                molecule("молекулой", "аммиак — молекулами", "аммиак")

        // Hydrogen sulfide: a gas on the right side (↑), a weak acid on the left one — written as whole molecules
        if (atoms == HYDROGEN_SULFIDE)
            // Hydrogen sulfide and every check above it must run before the PAIRS lookup.
            // Otherwise a compound that the table also lists would be written by its table
            // solubility instead.
            return if (gas != null)
                molecule("газ", "сероводород улетает из раствора", "газ", gas)
            else
                molecule("молекулой", "сероводородная кислота — слабая", "слабая кислота")

        // Weak acids that the equation writes whole
        WEAK_ACIDS[atoms]?.let {
            return molecule("молекулой", it,
                if (atoms == WEAK_H3PO4) "кислота средней силы" else "слабая кислота")
        }
        // Ammonium hydroxide — a weak base, remains whole molecules in solution
        if (atoms == AMMONIUM_HYDROXIDE)
            return molecule("молекулой", "гидроксид аммония — слабое основание", "слабое основание")

        val pair = PAIRS[atoms]
            ?: throw IonicProblem(
                "$plain: ионов этого вещества нет в таблице растворимости — такое вещество инструмент пока не разбирает")

        val solubility = SolubilityTable.substance(pair.cation, pair.anion)
        val (cN, aN) = pair.counts
        val ions = Written.Ions(pair.c, cN, pair.a, aN)
        val sort = when {
            pair.acid -> "кислота"
            pair.base -> "основание"
            else -> "соль"
        }

        return when (pair.solubility) {
            Solubility.SOLUBLE -> Kind(ions, "ионами", when {
                pair.acid -> "сильная кислота"
                pair.base -> "щёлочь"
                else -> "растворимая соль"
            })

            // A slightly soluble compound is written as ions on the left side and as a precipitate
            // on the right side.
            Solubility.SLIGHTLY -> if (left)
                Kind(ions, "ионами", "малорастворимо, но то, что в растворе, — ионами")
            else molecule(
                solubility.color?.let { "осадок, $it" } ?: "осадок",
                "малорастворимо (М) — выпадает в осадок", "осадок", Mark.PRECIPITATE)

            Solubility.INSOLUBLE -> if (left)
                molecule("молекулой",
                    "нерастворим${ending(sort)} $sort — в растворе почти нет ионов",
                    "нерастворим${ending(sort)} $sort")
            else molecule(
                solubility.color?.let { "осадок, $it" } ?: "осадок",
                "нерастворим${ending(sort)} $sort (Н)", "осадок", Mark.PRECIPITATE)

            // A compound with no solubility data is rejected rather than guessed. The message uses
            // the table note, or the solubility word if there is no note, with its first letter
            // lowercased.
            Solubility.NONE, Solubility.UNKNOWN ->
                throw IonicProblem("$plain: ${(solubility.note ?: pair.solubility.word).replaceFirstChar { ch -> ch.lowercase() }}")
        }
    }

    /**
     * Makes the adjective agree in gender: "нерастворимая соль", "нерастворимая кислота",
     * "нерастворимое основание".
     */
    private fun ending(word: String) = if (word == "кислота" || word == "соль") "ая" else "ое"
}
