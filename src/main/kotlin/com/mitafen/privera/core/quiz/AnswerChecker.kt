package com.mitafen.privera.core.quiz

import com.mitafen.privera.core.model.Question
import com.mitafen.privera.core.model.QuestionKind

/**
 * Checks a user's answer against a [Question].
 *
 * Comparison is lenient on purpose: case-insensitive for words,
 * order-insensitive for multiple-choice digits, numeric tolerance for numbers.
 */
object AnswerChecker {

    fun isCorrect(question: Question, given: String): Boolean {
        val answer = given.trim()
        // Blank input is wrong for every kind.
        if (answer.isEmpty()) return false

        return when (question.kind) {
            // Exact match with the first stored answer.
            QuestionKind.SINGLE -> answer == question.answers.firstOrNull()

            // Digits given in any order and spacing; compared as a set.
            QuestionKind.MULTIPLE -> {
                val expected = digits(question.answers.firstOrNull().orEmpty())
                // Input with any non-digit never matches. Repeats collapse, so "1, 3" matches both
                // "31" and "133".
                digits(answer)?.let { it == expected } ?: false
            }

            // The stored answer may itself be a fraction: "3/4"; normalise both.
            QuestionKind.NUMBER -> {
                // Input that parses as a plain number is compared exactly with stored answers
                // parsed the same way. Input that doesn't parse, such as "3/4", or that matches
                // no stored answer exactly, goes on to value(), within 1e-9.
                number(answer)?.let { got ->
                    question.answers.any { number(it) == got }
                } == true || value(answer.replace(" ", ""))?.let { got ->
                    question.answers.any { value(it)?.let { v -> kotlin.math.abs(v - got) < 1e-9 } == true }
                } == true
            }

            // Word: case-insensitive, "ё" read as "е". Or a numeric sequence,
            // compared item by item.
            QuestionKind.WORD -> question.answers.any {
                word(it) == word(answer) || sameNumbers(it, answer)
            }

            // Not checked here.
            QuestionKind.SOLUTION -> false
        }
    }

    private fun digits(text: String): Set<Char>? {
        val cleaned = text.filterNot { it == ' ' || it == ',' }
        if (cleaned.isEmpty()) return null
        if (!cleaned.all { it in '0'..'9' }) return null
        return cleaned.toSet()
    }

    private fun number(text: String): Double? =
        text.replace(" ", "")
            .replace('\u2212', '-')
            .replace(',', '.')
            .toDoubleOrNull()

    /** A numeric sequence given in any order/format, compared item by item. */
    private fun sameNumbers(expected: String, given: String): Boolean {
        val e = expected.trim().split(Regex("\\s+"))
        // Requires at least two items, all numeric; a single stored word is left to word().
        if (e.size < 2 || e.any { value(it) == null }) return false   // sequences only
        // The stored answer, not the user's input, decides whether commas belong inside numbers.
        val useDecimals = e.any { it.contains(',') || it.contains('.') }
        val g = items(given, useDecimals)
        if (g.size != e.size) return false
        // Order matters: "1 2" does not match "2 1".
        return e.indices.all { sameItem(e[it], g[it]) }
    }

    internal fun items(given: String, decimals: Boolean): List<String> {
        // When items may be decimals, a bare comma stays inside a number ("1,5");
        // only whitespace, a semicolon, or a comma followed by whitespace separates.
        val sep = if (decimals) Regex("\\s*;\\s*|,\\s+|\\s+") else Regex("[\\s,;]+")
        // Drops the joining word "и", so "1 и 2" gives two items.
        return given.trim().split(sep).filter { it.isNotEmpty() && it != "и" }
    }

    internal fun sameItem(expected: String, given: String): Boolean {
        if (expected == given) return true
        val e = value(expected) ?: return false
        val g = value(given) ?: return false
        return kotlin.math.abs(e - g) < 1e-9
    }

    /** A plain number such as "7", "-3" or "0.5", after comma and minus are normalised. */
    private val ITEM = Regex("-?[0-9]+(\\.[0-9]+)?")

    private fun value(text: String): Double? {
        val t = text.replace('\u2212', '-').replace(',', '.')
        val slash = t.indexOf('/')
        // Accepts "-3", "0.5" or "3/4"; "+2", "1e3" and a zero denominator give null.
        if (slash < 0) return if (t.matches(ITEM)) t.toDouble() else null
        val numerator = t.substring(0, slash)
        val denominator = t.substring(slash + 1)
        if (!numerator.matches(ITEM) || !denominator.matches(ITEM)) return null
        val d = denominator.toDouble()
        return if (d != 0.0) numerator.toDouble() / d else null
    }

    private fun word(text: String): String =
        text.trim().lowercase().replace('ё', 'е')
}
