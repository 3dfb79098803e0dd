package com.mitafen.privera.core.chem

/**
 * Геометрия Периодической системы Д. И. Менделеева — чистые функции без Android и
 * ресурсов. По номеру Z вычисляются и период, и место в таблице, поэтому она работает
 * для всех 118 элементов и не требует таблицы координат по элементам.
 *
 * Две раскладки одной системы:
 *  - **короткая** (восьмиклеточная): подгруппы A и B, ряды построчно от H до Og;
 *    лантаниды и актиниды вынесены в два ряда под таблицей;
 *  - **длинная** (Вернер): f-элементы врезаны целиком в периоды 6 и 7, группы 1–18.
 */
object PeriodicLayout {

    /** Номер ряда лантанидов в короткой раскладке. */
    const val LANTHANIDES_ROW = 11

    /** Номер ряда актинидов в короткой раскладке. */
    const val ACTINIDES_ROW = 12

    /**
     * Период i-го ряда короткой таблицы (0-based). Периоды 1–3 занимают по одному
     * ряду, периоды 4–7 — по два.
     */
    val SHORT_ROW_PERIODS: List<Int> = listOf(1, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7)

    /** Номера первых элементов периодов: H=1, Li=3, Na=11, K=19, Rb=37, Cs=55, Fr=87. */
    private val PERIOD_STARTS = listOf(1, 3, 11, 19, 37, 55, 87)

    /**
     * Noble gases are absent from this set. kind() checks it first, so H counts as a nonmetal
     * despite group 1.
     */
    private val NONMETALS: Set<Int> = setOf(
        1, 5, 6, 7, 8, 9,        // H, B, C, N, O, F
        14, 15, 16, 17,          // Si, P, S, Cl
        33, 34, 35,              // As, Se, Br
        52, 53, 85,              // Te, I, At
    )

    /** Номер периода (1–7) элемента с номером [z]. */
    fun period(z: Int): Int = PERIOD_STARTS.indexOfLast { it <= z } + 1

    /** Номер элемента от начала своего периода, 0-based. */
    private fun offset(z: Int): Int = z - PERIOD_STARTS[period(z) - 1]

    /** Клетка короткой таблицы для элемента [z]. */
    fun short(z: Int): ShortCell {
        val p = period(z)
        val off = offset(z)
        // He sits in group 8 of the short table, above the noble gases.
        if (p == 1) return if (z == 1) ShortCell(0, 1, main = true) else ShortCell(0, 8, main = true)
        if (p <= 3) return ShortCell(p - 1, off + 1, main = true)
        // Periods 4–7 take two rows each, starting at row 3: period 4 → 3, 5 → 5, 6 → 7, 7 → 9.
        val base = 3 + (p - 4) * 2
        return when {
            p >= 6 && off == 2 -> ShortCell(base, 3, main = false)
            // Offsets 3–16 are the 14 elements after La/Ac, so Ce (Z=58) gets slot 0.
            p >= 6 && off in 3..16 -> ShortCell(if (p == 6) LANTHANIDES_ROW else ACTINIDES_ROW, 3, main = false, slot = off - 3)
            // This skips the 14 f-elements: Hf (Z=72) has offset 17, which maps to j=3, group 4.
            p >= 6 && off > 16 -> bigPeriod(base, off - 14)
            else -> bigPeriod(base, off)
        }
    }

    /** 18-элементный ряд периода (периоды 4–5 целиком, периоды 6–7 без f-семейства). */
    private fun bigPeriod(base: Int, j: Int): ShortCell = when (j) {
        in 0..1 -> ShortCell(base, j + 1, main = true)      // группы 1–2
        in 2..6 -> ShortCell(base, j + 1, main = false)     // группы 3–7
        in 7..9 -> ShortCell(base, 8, main = false, slot = j - 7) // триада Fe/Co/Ni
        in 10..11 -> ShortCell(base + 1, j - 9, main = false)     // побочные группы 1–2 (второй ряд)
        else -> ShortCell(base + 1, j - 9, main = true)            // главные группы 3–8 (второй ряд)
    }

    /** Клетка длинной таблицы для элемента [z] — все 118. */
    fun long(z: Int): LongCell {
        val p = period(z)
        val off = offset(z)
        val group = when {
            p == 1 -> if (z == 1) 1 else 18
            // Periods 2–3 jump from group 2 to 13, so B at offset 2 gets group 13.
            p <= 3 -> if (off < 2) off + 1 else off + 11
            p <= 5 -> off + 1
            off < 3 -> off + 1                 // группы 1–3
            // Rows 7–8 hold the f-block, so Ce at offset 3 gets column 4.
            off <= 16 -> return LongCell(if (p == 6) 7 else 8, off + 1) // f-блок под группой 3
            else -> off - 13                   // группы 4–18
        }
        return LongCell(p - 1, group)
    }

    /** Номер группы (1–18) в длинной раскладке или null для f-блока. */
    fun longGroup(z: Int): Int? {
        val cell = long(z)
        // Rows 0–6 are the periods; rows above 6 are the f-block.
        return if (cell.row <= 6) cell.column else null
    }

    /** s/p/d/f-блок элемента [z] по его месту в длинной таблице. */
    fun block(z: Int): ElementBlock {
        val g = longGroup(z) ?: return ElementBlock.F
        return when {
            // Group 18 would make helium p-block, so it is tested first.
            z == 2 -> ElementBlock.S                  // гелий, 1s²
            g <= 2 -> ElementBlock.S
            g <= 12 -> ElementBlock.D
            else -> ElementBlock.P
        }
    }

    /** Класс простого вещества: неметалл / металл / инертный газ. */
    fun kind(z: Int): ElementKind = when {
        z in NONMETALS -> ElementKind.NONMETAL
        longGroup(z) == 18 -> ElementKind.NOBLE_GAS
        else -> ElementKind.METAL
    }
}
