/*
 * Turns a chemical formula string into display tokens and per-element atom counts. parse converts
 * subscript digits and splits the text on dot separators, giving a main part and hydrate groups.
 * Each part is read by the recursive parseGroup, which shares the cursor pos and the tokens list
 * with parseNumber. Counts are scaled by bracket indices and group coefficients through addScaled.
 * For example, "FeSO4 · 7 H2O" gives O 4 + 7·1 = 11 and H 7·2 = 14. Element order follows first
 * appearance.
 */
package com.mitafen.privera.core.chem

/**
 * Строгий парсер химических формул. Принимает запись с точкой для
 * кристаллогидратов: «FeSO4 · 7 H2O» → [Fe, S, O11, H14].
 * Все ошибки — русскоязычным FormulaError.
 */
object FormulaParser {
    /**
     * The limit is checked after trimming and subscript conversion.
     */
    const val MAX_LENGTH = 60
    /**
     * This one limit bounds both element or bracket indices and hydrate-group coefficients.
     */
    private const val MAX_COUNT = 999

    fun parse(input: String): ParsedFormula {
        // Unicode-подстрочные цифры (K₂SO₄ из вставки) → ASCII
        val s = input.trim().map { if (it in '₀'..'₉') '0' + (it - '₀') else it }
            .joinToString("")
        if (s.isEmpty()) throw FormulaError("Введите формулу")
        if (s.length > MAX_LENGTH) throw FormulaError("Слишком длинная формула: до $MAX_LENGTH знаков")

        val tokens = mutableListOf<FormulaToken>()
        val atoms = linkedMapOf<String, Int>()
        var hasBrackets = false
        val hydrationGroups = mutableListOf<String>()

        // Точка разделяет основную формулу и группы гидратной воды
        val parts = s.split('\u00B7', '*', '\u2022', '.').map { it.trim() }
        // Rejects a trailing, leading or doubled separator, as in "CuSO4." or "·H2O".
        if (parts.any { it.isEmpty() }) throw FormulaError("После точки кристаллогидрата нужна формула")

        // pos is a one-slot array so that parseNumber can advance the same cursor that parseGroup
        // reads.
        parts.forEachIndexed { gi, part ->
            val pos = IntArray(1) { 0 }

            // A hydrate group emits a plain "·" token and its leading digits as a non-subscript
            // token, and the raw part is kept in hydrationGroups.
            if (gi > 0) {
                tokens += FormulaToken("·", false)
                val start = pos[0]
                while (pos[0] < part.length && part[pos[0]].isDigit()) pos[0]++
                if (pos[0] > start) tokens += FormulaToken(part.substring(start, pos[0]), false)
                hydrationGroups += part
            }

            // Ведущие цифры гидратной группы — её коэффициент
            val multiplier = if (pos[0] == 0) 1 else part.substring(0, pos[0]).toIntOrNull() ?: Int.MAX_VALUE
            // A coefficient too large for Int becomes Int.MAX_VALUE, so it fails this range check.
            // "0H2O" also fails.
            if (multiplier !in 1..MAX_COUNT) throw FormulaError("Коэффициент — от 1 до $MAX_COUNT")
            // close is the bracket this level must end on, or null at top level. A closer returns
            // without being consumed, and the caller steps past it.
            fun parseGroup(close: Char?): Map<String, Int> {
                val g = linkedMapOf<String, Int>()
                while (pos[0] < part.length) {
                    val ch = part[pos[0]]
                    when {
                        ch == ')' || ch == ']' -> {
                            if (close == null) throw FormulaError("Лишняя закрывающая скобка")
                            if (ch != close) throw FormulaError("Скобка «$ch» закрывает не ту, что открыта")
                            return g
                        }
                        ch == '(' || ch == '[' -> {
                            hasBrackets = true
                            tokens += FormulaToken(ch.toString(), false)
                            pos[0]++
                            val inner = parseGroup(if (ch == '(') ')' else ']')
                            if (pos[0] >= part.length) throw FormulaError("Не хватает закрывающей скобки")
                            // Consumes the matching closer that the inner call stopped on.
                            tokens += FormulaToken(part[pos[0]].toString(), false); pos[0]++
                            val n = parseNumber(part, pos, tokens) ?: 1
                            // The bracket index multiplies the inner counts: Ca(OH)2 gives inner
                            // O1 H1, then O2 H2.
                            for ((e, c) in inner) g[e] = addScaled(g[e] ?: 0, c, n)
                        }
                        ch in 'A'..'Z' -> {
                            val start = pos[0]
                            var end = pos[0] + 1
                            while (end < part.length && part[end] in 'a'..'z') end++
                            val sym = part.substring(start, minOf(end, start + 2))
                            if (Elements.bySymbol(sym) == null) throw FormulaError("Нет элемента «$sym»")
                            tokens += FormulaToken(sym, false)
                            pos[0] += sym.length
                            val n = parseNumber(part, pos, tokens) ?: 1
                            // Repeated symbols add up: CH3COOH gives C2 H4 O2.
                            g[sym] = (g[sym] ?: 0) + n
                        }
                        ch in 'a'..'z' -> throw FormulaError(
                            "Символ элемента пишется с заглавной буквы: ${ch.uppercaseChar()}, а не $ch")
                        // A digit can only land here when it does not follow a symbol or bracket.
                        // This covers a leading coefficient like "2H2O" or a digit after a space,
                        // as in "H 2".
                        ch.isDigit() -> throw FormulaError(
                            if (gi == 0 && pos[0] == 0) "Коэффициент перед формулой не нужен: считается масса одной частицы"
                            else "Цифра «$ch» должна стоять после символа элемента или скобки")
                        ch.isWhitespace() -> { pos[0]++ }
                        else -> throw FormulaError("Незнакомый знак «$ch»")
                    }
                }
                if (close != null) throw FormulaError("Не хватает закрывающей скобки")
                return g
            }

            val group = parseGroup(null)
            for ((e, c) in group) atoms[e] = addScaled(atoms[e] ?: 0, c, multiplier)
        }
        // Input such as "()" parses cleanly but adds no elements, so it ends here.
        if (atoms.isEmpty()) throw FormulaError("В формуле нет ни одного элемента")

        return ParsedFormula(tokens, atoms, hasBrackets, hydrationGroups)
    }

    /**
     * Returns null without emitting a token when no digit is at the cursor. Otherwise it emits the
     * digits as a subscript token.
     */
    private fun parseNumber(s: String, pos: IntArray, tokens: MutableList<FormulaToken>): Int? {
        val start = pos[0]
        while (pos[0] < s.length && s[pos[0]].isDigit()) pos[0]++
        if (pos[0] == start) return null
        val n = s.substring(start, pos[0]).toIntOrNull() ?: Int.MAX_VALUE
        if (n !in 1..MAX_COUNT) throw FormulaError("Индекс — от 1 до $MAX_COUNT")
        tokens += FormulaToken(s.substring(start, pos[0]), true)
        return n
    }

    private fun addScaled(acc: Int, c: Int, n: Int): Int {
        // Summing in Long keeps the multiplication from wrapping before the Int limit check.
        val r = acc.toLong() + c.toLong() * n
        if (r > Int.MAX_VALUE) throw FormulaError("Слишком много атомов в формуле")
        return r.toInt()
    }
}
