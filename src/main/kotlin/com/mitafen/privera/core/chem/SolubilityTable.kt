/*
 * Answers questions about the substance formed by one cation and one anion of a fixed solubility
 * chart, addressed by row and column index. The rows of ROWS line up with the cations list, and
 * the characters of each row line up with the anions list. at reads a single cell, and substance
 * builds everything else from that cell. substance balances the two charges into a formula string,
 * then uses that exact string as the key into NOTES and COLORS, so those keys must match what part
 * produces. Indices are not range-checked, so a bad index throws from the list or string access.
 */
package com.mitafen.privera.core.chem

/**
 * Таблица растворимости 14×12 в виде символьных строк; ячейка
 * возвращается через метод [at].
 *
 * Коды: Р — растворим, М — малорастворим, Н — нерастворим, «—» — вещества
 * не существует, «?» — достоверных сведений нет.
 */
object SolubilityTable {

    /** Строки таблицы сверху вниз — катионы (14). */
    val cations: List<Ion> = listOf(
        Ion("H", 1),
        Ion("Na", 1, "натрия"), Ion("K", 1, "калия"), Ion("NH4", 1, "аммония"),
        Ion("Mg", 2, "магния"), Ion("Ca", 2, "кальция"), Ion("Ba", 2, "бария"),
        Ion("Al", 3, "алюминия"), Ion("Zn", 2, "цинка"),
        Ion("Fe", 2, "железа(II)"), Ion("Fe", 3, "железа(III)"),
        Ion("Cu", 2, "меди(II)"),
        Ion("Ag", 1, "серебра"), Ion("Pb", 2, "свинца(II)"),
    )

    /** Столбцы таблицы слева направо — анионы (12). */
    val anions: List<Ion> = listOf(
        Ion("OH", -1, salt = "гидроксид"),
        Ion("NO3", -1, salt = "нитрат", acid = "азотная кислота"),
        Ion("Cl", -1, salt = "хлорид", acid = "соляная кислота"),
        Ion("Br", -1, salt = "бромид", acid = "бромоводородная кислота"),
        Ion("I", -1, salt = "иодид", acid = "иодоводородная кислота"),
        Ion("SO4", -2, salt = "сульфат", acid = "серная кислота"),
        Ion("SO3", -2, salt = "сульфит", acid = "сернистая кислота"),
        Ion("CO3", -2, salt = "карбонат", acid = "угольная кислота"),
        Ion("PO4", -3, salt = "фосфат", acid = "фосфорная кислота"),
        Ion("S", -2, salt = "сульфид", acid = "сероводородная кислота"),
        Ion("SiO3", -2, salt = "силикат", acid = "кремниевая кислота"),
        Ion("CH3COO", -1, salt = "ацетат", acid = "уксусная кислота"),
    )

    // Строки сверху вниз: H Na K NH4 Mg Ca Ba Al Zn Fe(II) Fe(III) Cu Ag Pb.
    private val ROWS = listOf(
        "РРРРРРРРРРНР",
        "РРРРРРРРРРРР",
        "РРРРРРРРРРРР",
        "РРРРРРРР—Р?Р",
        "НРРРРРМНН—НР",
        "МРРРРМННН—НР",
        "РРРРРНННН—НР",
        "НРРРРР??Н—?—",
        "НРРРРРМННННР",
        "НРРРРРНННННР",
        "НРРР?Р?—Н—?—",
        "НРРР?Р?ННН?Р",
        "—РНННМНННН?Р",
        "НРММНННННННР",
    )

    /**
     * Reads one character at ROWS[cation][anion]; the dash, and any character not listed, falls to
     * NONE. For example, at(13, 2) reads 'М' in the lead row and gives SLIGHTLY.
     */
    fun at(cation: Int, anion: Int): Solubility = when (ROWS[cation][anion]) {
        'Р' -> Solubility.SOLUBLE
        'М' -> Solubility.SLIGHTLY
        'Н' -> Solubility.INSOLUBLE
        '?' -> Solubility.UNKNOWN
        else -> Solubility.NONE
    }

    /** Итоги сведений по веществу, образуемому указанной парой ионов. */
    fun substance(cation: Int, anion: Int): SolubleSubstance {
        val c = cations[cation]
        val a = anions[anion]
        // Cation charges are positive and anion charges negative, so the anion charge is negated
        // before Euclid's algorithm. Each ion's count is the other ion's charge divided by the
        // gcd. Ba2+ with SO4 2- gives g = 2 and one of each, BaSO4. Ca2+ with PO4 3- gives g = 1,
        // nc = 3 and na = 2, Ca3(PO4)2.
        val g = gcd(c.charge, -a.charge)
        val nc = -a.charge / g
        val na = c.charge / g
        // Without this check, hydrogen with hydroxide would come out as HOH; both the formula and
        // the name are overridden for this pair.
        val water = c.formula == "H" && a.formula == "OH"
        // For example, Al3+ with acetate gives na = 3, nc = 1 and the string (CH3COO)3Al, which is
        // the exact key used in NOTES.
        val plain = when {
            water -> "H2O"
            // ацетаты записываются анионом вперёд
            a.formula == "CH3COO" -> part(a, na) + part(c, nc)
            else -> part(c, nc) + part(a, na)
        }
        val solubility = at(cation, anion)
        val name = when {
            water -> "вода"
            // Hydrogen rows are named after the acid; the water case is tested first, so the
            // hydroxide column never reaches this branch.
            c.formula == "H" -> a.acid
            else -> "${a.salt} ${c.genitive}"
        }
        // цвет указывается только для осадков
        val color = if (solubility == Solubility.INSOLUBLE ||
            solubility == Solubility.SLIGHTLY
        ) COLORS[plain] else null
        // NONE always yields text, falling back to the generic sentence when NOTES has no entry;
        // UNKNOWN yields a NOTES entry or null.
        val note = when (solubility) {
            Solubility.NONE -> NOTES[plain]
                ?: "Такого вещества в растворе не получить."
            Solubility.UNKNOWN -> NOTES[plain]
            // Row 0 has a single Н, in the silicate column, and no М, so this acid sentence
            // applies to that one cell.
            Solubility.INSOLUBLE, Solubility.SLIGHTLY -> if (c.formula == "H")
                "Единственная нерастворимая кислота таблицы."
            else "В реакции обмена выпадает в осадок — реакция идёт до конца."
            // Water's cell is Р, so this check keeps it from getting a salt remark. The nitrate
            // test comes before the cation test, so sodium nitrate gets the nitrate remark rather
            // than the sodium one.
            Solubility.SOLUBLE -> if (water) null else when {
                a.formula == "NO3" -> "Все нитраты растворимы."
                c.formula in setOf("Na", "K", "NH4") ->
                    "Все соли натрия, калия и аммония растворимы."
                else -> null
            }
        }
        // formulaPieces receives the same string that was used for the NOTES and COLORS lookups.
        return SolubleSubstance(formulaPieces(plain), plain, name, solubility, color, note)
    }

    /** Формула части вещества: ион с индексом, многоатомный — в скобках. */
    private fun part(ion: Ion, n: Int): String =
        if (n == 1) ion.formula
        else if (ion.polyatomic) "(${ion.formula})$n"
        else "${ion.formula}$n"

    /**
     * Keys are the formulas built in substance, so the two iron rows differ by their indices.
     * Fe(III) with carbonate builds Fe2(CO3)3, whose cell is a dash, so it gets this text instead
     * of the fallback.
     */
    private val NOTES = mapOf(
        "AgOH" to "Гидроксид серебра в растворе не получить: он сразу " +
            "распадается на оксид Ag2O и воду.",
        "Fe2(CO3)3" to "Разлагается водой сразу при образовании: в уравнении " +
            "на его месте пишут гидроксид и CO2.",
        "Al2S3" to "Разлагается водой сразу при образовании: в уравнении " +
            "на его месте пишут гидроксид и H2S.",
        "Fe2S3" to "В растворе не получить: разлагается водой сразу при " +
            "образовании.",
        "MgS" to "В водной среде разлагается: сульфид гидролизуется водой.",
        "CaS" to "В водной среде разлагается: сульфид гидролизуется водой.",
        "BaS" to "В водной среде разлагается: сульфид гидролизуется водой.",
        "(NH4)3PO4" to "В водной среде разлагается: аммиак улетучивается, в " +
            "растворе остаются кислые фосфаты.",
        "(CH3COO)3Al" to "В водной среде разлагается: выпадает гидроксид " +
            "алюминия.",
        "(CH3COO)3Fe" to "В водной среде разлагается: выпадает гидроксид " +
            "железа(III).",
        "Al2(CO3)3" to "Нет достоверных сведений о существовании: в растворе " +
            "на его месте выпадает гидроксид и выделяется CO2.",
        "Al2(SO3)3" to "Нет достоверных сведений о существовании: в растворе " +
            "на его месте выпадает гидроксид и выделяется SO2.",
        "FeI3" to "Нет достоверных сведений о существовании: ионы железа(III) " +
            "окисляют иодид-ион до иода.",
        "CuI2" to "Нет достоверных сведений о существовании: ионы меди(II) " +
            "окисляют иодид-ион, выпадает CuI и выделяется иод.",
    )

    /**
     * Keyed like NOTES; substance reads it only for INSOLUBLE and SLIGHTLY cells, and a formula
     * missing here gives a null color. For example, Ag+ with PO4 3- builds Ag3PO4.
     */
    val COLORS: Map<String, String> = buildMap {
        listOf("BaSO4", "PbSO4", "CaCO3", "BaCO3", "Ca3(PO4)2", "Mg(OH)2",
            "Al(OH)3", "Zn(OH)2", "ZnS").forEach { put(it, "белый") }
        put("AgCl", "белый, творожистый")
        put("Cu(OH)2", "голубой")
        put("Fe(OH)3", "бурый")
        put("Fe(OH)2", "серо-зелёный")
        listOf("CuS", "PbS", "FeS", "Ag2S").forEach { put(it, "чёрный") }
        put("Ag3PO4", "жёлтый")
        put("AgI", "жёлтый")
        put("AgBr", "светло-жёлтый")
    }

    /**
     * Euclid's algorithm by recursion: gcd(2, 2) steps to gcd(2, 0) and returns 2.
     */
    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
}
