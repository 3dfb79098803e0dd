package com.mitafen.privera.feature.quiz.presentation

import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.exam.PartialRule
import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.model.QuizItem
import com.mitafen.privera.core.model.QuestionKind

/**
 * Labels the positions of a multi-digit answer from the wording of its task,
 * and compares a typed answer with the right one position by position.
 *
 * Letters are looked for in Cyrillic first and then in Latin, so the labels
 * follow the script of the letters that occur in this task.
 */
internal object PositionalAnswer {

    private const val CYRILLIC = "АБВГДЕЖЗИК"
    private const val LATIN = "ABCDEFGH"

    /** What the task calls each position it asks for, in the order it asks for them. */
    fun labels(item: QuizItem): List<String>? {
        if (item.question.kind != QuestionKind.NUMBER) return null
        val slots = item.question.answers.singleOrNull() ?: return null
        if (slots.length < 2 || !slots.all { it in '0'..'9' }) return null
        val lines = lines(item.question.stemHtml)
        // Lettered marks in the stem take precedence over every other way of labelling.
        lettersOf(lines, slots.length)?.let { return it }
        val text = lines.joinToString(" ")
        // This form also accepts Cyrillic Х and У, written as "X и Y". The later separate X and Y
        // checks accept Latin only and apply only under positional rules.
        if (slots.length == 2 && XY_PAIR.containsMatchIn(text)) return listOf("X", "Y")
        val rule = kimRule(item)
        if (rule != PartialRule.POSITIONS &&
            rule != PartialRule.POSITIONS_TWO &&
            rule != PartialRule.POSITIONS_LENIENT &&
            rule != PartialRule.POSITIONS_TWO_LENIENT &&
            rule != PartialRule.POSITIONS_GRADED
        ) {
            // Without a positional rule, positions are labelled only when the stem asks for a
            // sequence. Otherwise there are no labels.
            if (!asksForSequence(text)) return null
            // Items to arrange may be labelled by bare Latin letters on lines of their own.
            return letterRun(LATIN, lines.filter { it.length == 1 && it[0] in LATIN }, slots.length)
                ?: ordinals(slots.length)
        }
        val gaps = GAP_MARK.findAll(text).map { it.groupValues[1] }.toList()
        letterRun(CYRILLIC, gaps, slots.length)?.let { return it }
        if (slots.length == 2 && X_LATIN.containsMatchIn(text) && Y_LATIN.containsMatchIn(text)) {
            return listOf("X", "Y")
        }
        return ordinals(slots.length)
    }

    /** Whether the answer, separators aside, is a non-empty run of digits. */
    fun isDigits(given: String): Boolean {
        val digits = given.filterNot(::isSeparator)
        return digits.isNotEmpty() && digits.all { it in '0'..'9' }
    }

    /** One cell of the answer: what was written there, and what belonged there. */
    data class Position(val given: Char?, val right: Char) {
        val matches: Boolean get() = given != null && given == right
    }

    /**
     * The answer judged position by position, together with the digits typed
     * past the length of the right answer.
     */
    data class Comparison(
        val positions: List<Position>,
        val extra: List<Char>,
        /** The typed answer contained a comma or a semicolon. */
        val hadSeparators: Boolean = false,
    ) {
        val matched: Int get() = positions.count { it.matches }
    }

    /** Place each digit next to the position it belongs to. */
    fun compare(given: String, right: String): Comparison {
        val typed = given.filterNot(::isSeparator)
        val rights = right.filterNot(::isSeparator)
        return Comparison(
            positions = rights.mapIndexed { index, _ -> Position(typed.getOrNull(index), rights[index]) },
            extra = typed.drop(rights.length).toList(),
            hadSeparators = given.any { it == ',' || it == ';' },
        )
    }

    private val SENTENCE_END = Regex("[.!?]\\s+")
    private val ASK = listOf("запишите", "расположите", "перенесите")

    /**
     * A mark counts only at the start of a line or after punctuation and a space, so a letter and
     * bracket inside a word is not a label.
     */
    private val LETTER_MARK = Regex("""(?:^|[:;,.!?—]\s)([А-ЯA-Z])\)""")
    private val MATH_LETTER = Regex("""<span class="math-inline" data-latex="([A-Z])"></span>""")
    private val DRAWING = Regex("""<(figure|svg)\b[\s\S]*?</\1>""", RegexOption.IGNORE_CASE)
    private val BLOCK_TAG = Regex(
        """</?(?:p|div|table|thead|tbody|tr|td|th|li|ul|ol|br|h[1-6]|blockquote|figure)\b[^>]*>""",
        RegexOption.IGNORE_CASE,
    )
    private val ANY_TAG = Regex("<[^>]*>")
    private val XY_PAIR = Regex("""(?:^|[^\p{L}\p{N}])[XХ]\)?\s+и\s+\(?[YУ](?:$|[^\p{L}\p{N}])""")
    private val X_LATIN = Regex("""(?:^|[^\p{L}\p{N}])X(?:$|[^\p{L}\p{N}])""")
    private val Y_LATIN = Regex("""(?:^|[^\p{L}\p{N}])Y(?:$|[^\p{L}\p{N}])""")

    private val GAP_MARK = Regex("""\(([А-Я])\)""")

    private val DECIMAL_ENTITY = Regex("""&#(\d+);""")
    private val HEX_ENTITY = Regex("""&#[xX]([0-9a-fA-F]+);""")

    private fun isSeparator(c: Char): Boolean = c.isWhitespace() || c == ',' || c == ';'

    /**
     * Whether some sentence of the stem asks to write down or arrange items in
     * order, without saying to write them without separators.
     */
    private fun asksForSequence(text: String): Boolean =
        text.lowercase().split(SENTENCE_END).any { part ->
            ("последовательност" in part || "в порядке" in part) &&
                ASK.any { it in part } &&
                "без разделителей" !in part
        }

    /** Ordinal labels: "1-я", "2-я", … */
    private fun ordinals(count: Int) = List(count) { "${it + 1}-я" }

    /** The partial-credit rule the exam format sets for this task, if it is known. */
    private fun kimRule(item: QuizItem): PartialRule? {
        val label = item.question.exam?.let(ExamLabel::parse) ?: return null
        // An id without a dot is taken whole as the subject.
        val subject = item.articleId.substringBefore('.')
        return ExamFormats.of(subject, label.exam)?.task(label.number)?.rule
    }

    /** The stem as plain-text lines, with tags stripped and entities decoded. */
    private fun lines(html: String): List<String> {
        // Drawings go first because `figure` is also a block tag. Math letters are unwrapped
        // before all tags are dropped, so the letter survives. `&amp;` is decoded last, so
        // `&amp;lt;` ends as the text `&lt;`, not `<`.
        val text = html
            .replace(DRAWING, "\n")
            .replace(MATH_LETTER, "$1")
            .replace(BLOCK_TAG, "\n")
            .replace(ANY_TAG, "")
            .replace("&nbsp;", " ").replace("&mdash;", "—").replace("&ndash;", "–")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace(DECIMAL_ENTITY) { it.groupValues[1].toInt().toChar().toString() }
            .replace(HEX_ENTITY) { it.groupValues[1].toInt(16).toChar().toString() }
            .replace("&amp;", "&")
        // A decoded `&#160;` is a no-break space, so it becomes a plain space here before
        // trimming.
        return text.split('\n').map { it.replace('\u00A0', ' ').trim() }.filter(String::isNotEmpty)
    }

    /** Letters marked as `А)`, `Б)`, … in the stem, Cyrillic first and Latin otherwise. */
    private fun lettersOf(lines: List<String>, length: Int): List<String>? {
        val letters = lines.flatMap { line -> LETTER_MARK.findAll(line).map { it.groupValues[1] }.toList() }
        return letterRun(CYRILLIC, letters, length) ?: letterRun(LATIN, letters, length)
    }

    /**
     * The letters of the alphabet, in order from its first one, picked out of
     * [found]; null when fewer than [length] of them are there.
     */
    private fun letterRun(alphabet: String, found: List<String>, length: Int): List<String>? {
        // Letters before the first occurrence of the alphabet's first letter are ignored.
        val start = found.indexOf(alphabet.take(1)).takeIf { it >= 0 } ?: return null
        val run = mutableListOf<String>()
        for (letter in found.drop(start)) {
            // Out-of-order letters are skipped, not fatal. For example, found [А, В, Б, В] gives
            // the run [А, Б, В].
            if (run.size < alphabet.length && letter == alphabet[run.size].toString()) {
                run.add(letter)
            }
        }
        // With more letters than positions, only the first [length] of them are kept.
        return if (run.size >= length) run.take(length) else null
    }
}
