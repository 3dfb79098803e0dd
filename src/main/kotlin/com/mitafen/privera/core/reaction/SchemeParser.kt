/*
 * Turns a typed reaction scheme into SchemeTerm values and checks that its elements balance. parse
 * and parseReactants both pass each side through side, which splits on '+', reads a leading
 * coefficient and hands the rest to FormulaParser. Every input problem is raised as a FormulaError
 * with a user-facing message. oneSided, signed and balanced then work on the resulting term list.
 */
package com.mitafen.privera.core.reaction

import com.mitafen.privera.core.chem.FormulaError
import com.mitafen.privera.core.chem.FormulaParser

object SchemeParser {

    const val MAX_SUBSTANCES = 8
    const val MAX_LENGTH = 120

    /** Разбирает уравнение; поднимает [FormulaError] с понятным сообщением. */
    fun parse(text: String): List<SchemeTerm> {
        val source = text.trim()
        if (source.isEmpty()) throw FormulaError("Введите уравнение реакции")
        if (source.length > MAX_LENGTH) throw FormulaError("Слишком длинное уравнение: до 120 знаков")
        // '=>' is replaced before anything splits on '=', so no stray '>' is left at the start of
        // the right side; the ↑ and ↓ marks are simply dropped.
        val normalized = source
            .replace("=>", "=").replace("->", "=")
            .replace("→", "=").replace("⟶", "=")
            .replace("↑", "").replace("↓", "")
        val sides = normalized.split('=')
        // 'A = B = C' gives three parts and text with no arrow gives one, so both are rejected.
        if (sides.size != 2) {
            throw FormulaError("Нужен один знак «=» или «->» между исходными веществами и продуктами")
        }
        val terms = sides.flatMapIndexed { index, part ->
            side(part, left = index == 0, empty = "Между «+» и «=» должно стоять вещество")
        }
        if (terms.size > MAX_SUBSTANCES) throw FormulaError("Веществ в уравнении — не больше 8")
        return terms
    }

    /** Есть ли хоть какая-то стрелка, разделяющая стороны. */
    fun hasArrow(text: String): Boolean = listOf("=", "->", "→", "⟶").any(text::contains)

    /** Разбирает один список веществ без стрелки. */
    fun parseReactants(text: String): List<SchemeTerm> {
        val source = text.trim()
        if (source.isEmpty()) throw FormulaError("Введите вещества или схему реакции")
        if (source.length > MAX_LENGTH) throw FormulaError("Слишком длинная запись: до 120 знаков")
        val cleaned = source.replace("↑", "").replace("↓", "")
        val terms = side(cleaned, left = true, empty = "Между «+» должно стоять вещество")
        if (terms.size > MAX_SUBSTANCES) throw FormulaError("Веществ в уравнении — не больше 8")
        return terms
    }

    private fun side(part: String, left: Boolean, empty: String): List<SchemeTerm> =
        part.split('+').map { term ->
            val t = term.trim()
            if (t.isEmpty()) throw FormulaError(empty)
            // For '2H2O', digits is '2', written becomes 2 and 'H2O' is parsed; with no digits,
            // written stays null.
            val digits = t.takeWhile(Char::isDigit)
            val written = if (digits.isEmpty()) {
                null
            } else {
                // Zero fails the range check, and a digit run too long for Int gives null, so both
                // throw.
                digits.toIntOrNull()?.takeIf { it in 1..99 }
                    ?: throw FormulaError("Коэффициент — от 1 до 99")
            }
            SchemeTerm(written, FormulaParser.parse(t.drop(digits.length)), left)
        }

    /** Элемент, который встречается только с одной стороны уравнения. */
    fun oneSided(terms: List<SchemeTerm>): String? =
        terms.flatMap { it.formula.atoms.keys }.distinct().firstOrNull { element ->
            val inLeft = terms.any { it.left && element in it.formula.atoms }
            val inRight = terms.any { !it.left && element in it.formula.atoms }
            // Gives the first element, in order of first appearance, that sits on exactly one
            // side, or null when each element appears on both sides.
            inLeft != inRight
        }

    /**
     * Products are negated, so a balanced equation sums to zero for each element.
     */
    fun signed(terms: List<SchemeTerm>): List<Map<String, Int>> = terms.map { t ->
        if (t.left) t.formula.atoms else t.formula.atoms.mapValues { (_, c) -> -c }
    }

    fun balanced(terms: List<SchemeTerm>, k: List<Int>): Boolean {
        val signed = signed(terms)
        val elements = signed.flatMap { it.keys }.distinct()
        // k is read parallel to terms. For H2 + O2 = H2O with k = [2, 1, 2], H gives 2·2 − 2·2 = 0
        // and O gives 2·1 − 1·2 = 0, so the result is true.
        return elements.all { e -> signed.indices.sumOf { i -> (signed[i][e] ?: 0) * k[i] } == 0 }
    }
}
