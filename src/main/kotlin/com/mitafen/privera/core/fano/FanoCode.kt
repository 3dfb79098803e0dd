package com.mitafen.privera.core.fano

object FanoCode {

    const val MAX_LETTERS = 30
    const val MAX_CODE = 12

    /** Буквы для кодов, у которых своей буквы нет, — в порядке выдачи. */
    const val ALPHABET = "АБВГДЕЖЗИКЛМНОПРСТУФХЦЧШЩЭЮЯ"

    /** Буква?, разделители, биты — «А: 111», «А 111», «А — 111», «111». */
    private val PAIR = Regex("""([А-ЯЁа-яёA-Za-z])?[\s:=—–\-]*([01]+)""")

    private val SEPARATORS = setOf(' ', ',', ';', '\n', '\t', '\u00A0')

    /**
     * Разбор свободного текста префикс-кода вида «А 00, Б 010, В 011».
     *
     * Буквы приводятся к верхнему регистру. Код без буквы получает первую
     * свободную букву из [ALPHABET], а когда они кончились — из латиницы.
     * Повтор буквы или кода, слишком длинный код и слишком много кодов
     * отклоняются с [FanoReject].
     */
    fun parse(text: String, allowEmpty: Boolean = false): List<Codeword> {
        if (text.isBlank()) {
            if (allowEmpty) return emptyList()
            throw FanoReject(
                "Впишите коды букв: А 00, Б 010, В 011.",
                FanoField.CODES, true,
            )
        }

        val raw = mutableListOf<Pair<String?, String>>()
        var pos = 0
        while (pos < text.length) {
            val char = text[pos]
            // Separators between pairs are skipped. The letter in PAIR is optional, so a bare
            // "111" is also a code.
            if (char in SEPARATORS) { pos++; continue }
            val match = PAIR.matchAt(text, pos)
                ?: throw FanoReject(
                    "Не понял «${text.substring(pos).trim().take(8)}»: " +
                        "код — из нулей и единиц, перед ним буква.",
                    FanoField.CODES,
                )
            val letter = match.groupValues[1].takeIf(String::isNotEmpty)?.uppercase()
            raw += letter to match.groupValues[2]
            // The next scan starts right after the match, and matchAt must match exactly at pos.
            // Any other character there is rejected.
            pos = match.range.last + 1
        }
        if (raw.size > MAX_LETTERS)
            throw FanoReject("Не больше $MAX_LETTERS кодов.", FanoField.CODES)

        raw.firstOrNull { (_, bits) -> bits.length > MAX_CODE }?.let { (_, bits) ->
            throw FanoReject(
                "Код длиннее $MAX_CODE знаков: «$bits».", FanoField.CODES,
            )
        }

        // Seeding with every explicit letter before assigning keeps an auto letter from clashing
        // with one written later. For "00, А 01", the first code gets Б.
        val used = raw.mapNotNull { (letter, _) -> letter }.toMutableSet()
        val result = raw.map { (letter, bits) ->
            val name = letter ?: nextLetter(used).also(used::add)
            Codeword(letter = name, code = bits)
        }

        // Duplicate letters can only come from the input, because auto letters skip used ones.
        result.groupBy(Codeword::letter).values.firstOrNull { it.size > 1 }?.let {
            throw FanoReject("У буквы ${it[0].letter} два кода.", FanoField.CODES)
        }
        result.groupBy(Codeword::code).values.firstOrNull { it.size > 1 }?.let {
            throw FanoReject(
                "Код `${it[0].code}` — у двух букв: ${it[0].letter} и ${it[1].letter}.",
                FanoField.CODES,
            )
        }
        return result
    }

    /**
     * At most 30 codes against 28 Cyrillic plus 26 Latin letters, so first() here never runs out
     * when called from parse.
     */
    fun nextLetter(used: Set<String>): String =
        ALPHABET.map { it.toString() }.firstOrNull { it !in used }
            // кириллица кончилась — берём латиницу
            ?: ('A'..'Z').map { it.toString() }.first { it !in used }

    /**
     * Префикс-условие: ни один код не продолжает другой. Возвращает первую
     * нарушающую пару (короткий код, длинный код) или null.
     */
    fun prefixViolation(codes: List<Codeword>): Pair<Codeword, Codeword>? {
        codes.forEach { short ->
            codes.forEach { long ->
                if (short !== long && long.code.startsWith(short.code)) return short to long
            }
        }
        return null
    }

    /**
     * Суффикс-условие: ни один код не оканчивает другой. Возвращает первую
     * нарушающую пару (короткий код, длинный код) или null.
     */
    fun suffixViolation(codes: List<Codeword>): Pair<Codeword, Codeword>? {
        codes.forEach { short ->
            codes.forEach { long ->
                if (short !== long && long.code.endsWith(short.code)) return short to long
            }
        }
        return null
    }

    /**
     * Свободные ветки дерева — продолжения префиксов кодов на один бит,
     * которые сами не код и не префикс кода. Для пустого набора — «0» и «1».
     */
    fun freeBranches(codes: Collection<String>): List<String> {
        if (codes.isEmpty()) return listOf("0", "1")
        val taken = codes.toSet()
        // Holds all proper prefixes, including "". For {"0","10"}, hung = {"","1"}, and only "11"
        // is free.
        val hung = codes.flatMap { code -> (0 until code.length).map { code.substring(0, it) } }
            .toSet()
        return hung
            .flatMap { prefix -> listOf("0", "1").map { prefix + it } }
            .filter { it !in taken && it !in hung }
            .sortedWith(BY_LENGTH_VALUE)
    }

    /**
     * «3 + 5 = 8», а для одного значения — само значение.
     */
    fun sumText(values: List<Int>): String =
        if (values.size == 1) "${values[0]}"
        else "${values.joinToString(" + ")} = ${values.sum()}"

    /**
     * Orders shorter codes first, then lexicographically, so "1" comes before "00".
     */
    val BY_LENGTH_VALUE = compareBy<String> { it.length }.thenBy { it }
}
