/*
 * Converts an integer written in one base from 2 to 16 into another base and records a worked
 * solution. `convert` validates the text and computes the value. It picks a strategy: bit groups,
 * repeated division, positional expansion, or expansion then division. It drives a private Builder
 * that collects layout blocks and numbered captions. Every Builder method adds captions through
 * `step`, so caption numbers follow call order. The blocks refer to those numbers, so building
 * steps in a different order changes what each block points at.
 */
package com.mitafen.privera.core.radix

import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/**
 * Строит пошаговое решение перевода целого числа между системами
 * счисления с основанием от 2 до 16.
 *
 * Алгоритм зависит от пары систем:
 * * степень 2 → степень 2 — через двоичную (группы по 1, 2, 3 или 4
 *   бита);
 * * 10 → любая другая — последовательным делением с остатками, а
 *   остатки сами могут оказаться буквами («12 (C)»);
 * * любая другая → 10 — разворотом позиционной формулы степенями;
 * * всё остальное — два уже известных этапа подряд, с заголовком
 *   перед каждым.
 *
 * Величина числа ограничена [MAX_VALUE].
 */
object RadixConverter {

    /**
     * Both bases are checked against this range by the `require` in `convert`.
     */
    const val MIN_BASE = 2
    const val MAX_BASE = 16

    /** Наибольшее допустимое значение числа. */
    const val MAX_VALUE = 1_000_000_000_000_000L

    /**
     * A character's index here equals its digit value, so lookups work only on uppercase letters.
     */
    private const val DIGITS = "0123456789ABCDEF"

    /**
     * Названия оснований — каждое в одной «форме-корне» (без окончаний),
     * окончание падежа дописывается отдельно.
     */
    private val names = mapOf(
        2 to "двоичн",
        3 to "троичн",
        4 to "четверичн",
        5 to "пятеричн",
        6 to "шестеричн",
        7 to "семеричн",
        8 to "восьмеричн",
        9 to "девятеричн",
        10 to "десятичн",
        11 to "одиннадцатеричн",
        12 to "двенадцатеричн",
        13 to "тринадцатеричн",
        14 to "четырнадцатеричн",
        15 to "пятнадцатеричн",
        16 to "шестнадцатеричн",
    )

    /** Именительный падеж: «p-ичная». */
    fun name(base: Int): String = names.getValue(base) + "ая"
    /**
     * `getValue` throws for a base missing from `names`, so callers pass only bases from 2 to 16.
     */
    private fun genitive(base: Int) = names.getValue(base) + "ой"
    private fun accusative(base: Int) = names.getValue(base) + "ую"

    /**
     * `value` must be in 0..15, otherwise indexing `DIGITS` throws.
     */
    private fun digit(value: Int) = DIGITS[value].toString()

    /** «12 (C)» — число и его цифра-буква рядом. */
    private fun withLetter(value: Int): String =
        if (value >= 10) "$value (${digit(value)})" else value.toString()

    /**
     * Переводит [text] из системы [from] в систему [to].
     *
     * Требует [from] и [to] в диапазоне 2..16. Правильность цифр
     * относительно [from] проверяется внутри.
     */
    fun convert(text: String, from: Int, to: Int): RadixResult {
        // Bad bases throw IllegalArgumentException, while bad text is reported as a
        // `RadixResult.Problem`.
        require(from in MIN_BASE..MAX_BASE && to in MIN_BASE..MAX_BASE) {
            "основания от $MIN_BASE до $MAX_BASE"
        }
        // Uppercasing lets lowercase letters such as "a" match "A" in `DIGITS`.
        val input = text.trim().uppercase()
        if (input.isEmpty()) return RadixResult.Problem("Введите число")

        var value = 0L
        for (c in input) {
            // `indexOf` gives -1 for a character missing from `DIGITS`, so it fails the same range
            // test as a digit too large for the base. For example, "9" in base 8 gives 9, which is
            // not in 0 until 8.
            val digit = DIGITS.indexOf(c)
            if (digit !in 0 until from) {
                return RadixResult.Problem(
                    "В ${genitive(from)} системе нет цифры $c"
                )
            }
            // The value is built by Horner's rule. Before this line the value is at most
            // `MAX_VALUE`, so `value * 16 + 15` still fits in a Long, and the check below runs
            // before any overflow.
            value = value * from + digit
            if (value > MAX_VALUE) {
                return RadixResult.Problem(
                    "Слишком большое число: в нём больше 15 десятичных цифр"
                )
            }
        }
        // This test runs after parsing, so invalid digits are reported before a same-base request
        // is.
        if (from == to) {
            return RadixResult.Problem("Число уже записано в этой системе")
        }

        // Leading zeros are dropped for display, and an all-zero input such as "000" becomes "0".
        val number = input.trimStart('0').ifEmpty { "0" }
        // `toString(radix)` produces lowercase letters, which are uppercased to match `DIGITS`.
        val result = value.toString(to).uppercase()
        val answer = listOf(
            Piece.Plain(number),
            Piece.Sub(from.toString()),
            Piece.Plain(" = "),
            Piece.Plain(result),
            Piece.Sub(to.toString()),
        )

        val b = Builder()
        when {
            // Zero is handled first. This lets every later branch assume a positive value.
            value == 0L -> b.step("Ноль записывается одинаково во всех системах: 0.")
            // `from == to` has already been rejected, so at most one of the two checks `from ==
            // 10` and `to == 10` can hold below.
            isPowerOfTwo(from) && isPowerOfTwo(to) -> b.viaGroups(number, from, to)
            from == 10 -> b.division(value, to)
            to == 10 -> b.expanded(number, from, value)
            else -> {
                // For example, 3 → 5 first expands to decimal and then divides, with a stage
                // heading before each half.
                b.stage("Из ${genitive(from)} в десятичную")
                b.expanded(number, from, value)
                b.stage("Из десятичной в ${accusative(to)}")
                b.division(value, to)
            }
        }
        return RadixResult.Done(
            RadixLayout(blocks = b.blocks, captions = b.captions, answer = answer)
        )
    }

    /**
     * Within 2..16, these are the only powers of two.
     */
    private fun isPowerOfTwo(base: Int) = base == 2 || base == 4 || base == 8 || base == 16

    /**
     * The `else` branch stands for 16, because callers pass only power-of-two bases.
     */
    private fun bitsOf(base: Int) = when (base) {
        2 -> 1
        4 -> 2
        8 -> 3
        else -> 4
    }

    private class Builder {
        val blocks = mutableListOf<RadixBlock>()
        val captions = mutableListOf<String>()
        /**
         * Holds the caption number saved by the latest `stage` call. It is 0 before any stage and
         * when the stage is the first block.
         */
        private var opened = 0

        /** Очередная подсказка; вернёт её номер. */
        fun step(caption: String): Int {
            // Numbers start at 1, so the first call returns 1.
            captions += caption
            return captions.size
        }

        /** Вставить заголовок этапа с номером первой подсказки этапа
         *  (0, если это первый блок). */
        fun stage(title: String) {
            // `captions.size + 1` is the number the next `step` call will return.
            opened = if (blocks.isEmpty()) 0 else captions.size + 1
            blocks += RadixBlock.Stage(title, opened)
        }

        /**
         * n = d₀·p^(L-1) + … + d_{L-1}·p⁰ — от крупного разряда к
         * мелкому. Пояснения: нумерация разрядов, одна общая про
         * степени, затем — смотря по числу ненулевых разрядов:
         * «считаем каждое слагаемое» и «складываем», или одно
         * оставшееся слагаемое.
         */
        fun expanded(number: String, base: Int, value: Long) {
            val length = number.length
            val digits = number.map { DIGITS.indexOf(it) }

            val positions = step(
                "Нумеруем разряды справа налево, начиная с нуля."
            )
            blocks += RadixBlock.Positions(number.map { it.toString() }, positions, opened)

            // Each letter appears once, in ascending order. For "FAF" this gives "A = 10, F = 15".
            val letters = digits
                .filter { it >= 10 }
                .distinct()
                .sorted()
                .joinToString(", ") { "${digit(it)} = $it" }
            val form = step(
                "Каждую цифру умножаем на $base в степени номера её разряда и складываем." +
                    if (letters.isNotEmpty()) " Буквы — это числа: $letters." else ""
            )
            // For "102" in base 3, this builds 102₃ = 1·3² + 0·3¹ + 2·3⁰.
            val terms = buildList<Piece> {
                add(Piece.Plain(number))
                add(Piece.Sub(base.toString()))
                add(Piece.Plain(" = "))
                digits.forEachIndexed { i, d ->
                    if (i > 0) add(Piece.Plain(" + "))
                    add(Piece.Plain("$d·$base"))
                    add(Piece.Sup((length - 1 - i).toString()))
                }
            }

            // Zero digits add no term. "102" in base 3 gives [9, 2]. The value is positive here,
            // so the list is never empty.
            val products = digits.mapIndexedNotNull { i, d ->
                if (d == 0) null else d * pow(base.toLong(), length - 1 - i)
            }
            val hasZero = digits.any { it == 0 }
            val formulaLines = mutableListOf(
                FormulaLine(terms, form)
            )
            // For example, "100" in base 2 leaves the single term 4, and the caption mentions that
            // the zeros contribute nothing.
            if (products.size == 1) {
                val only = step(
                    "Считаем: " + (if (hasZero) "нули ничего не дают, " else "") +
                        "остаётся одно слагаемое — ${products.single()}."
                )
                formulaLines += FormulaLine(
                    listOf(Piece.Plain("= ${products.single()}")), only
                )
            } else {
                // With several terms, two lines follow. For "102" in base 3 these are "= 9 + 2"
                // and then "= 11".
                val calc = step(
                    "Считаем каждое слагаемое" +
                        if (hasZero) "; нули ничего не дают." else "."
                )
                formulaLines += FormulaLine(
                    listOf(Piece.Plain("= ${products.joinToString(" + ")}")), calc
                )
                val sum = step("Складываем: $value.")
                formulaLines += FormulaLine(
                    listOf(Piece.Plain("= $value")), sum
                )
            }
            blocks += RadixBlock.Formula(formulaLines)
        }

        /**
         * Делим на основание, пока частное не станет нулём; остатки —
         * цифры результата, читаются снизу вверх.
         */
        fun division(value: Long, base: Int) {
            val rows = mutableListOf<DivisionRow>()
            val result = StringBuilder()
            var n = value
            // The value is positive, so at least one row is added. For 11 into base 3 the steps
            // are 11 : 3 = 3 remainder 2, then 3 : 3 = 1 remainder 0, then 1 : 3 = 0 remainder 1.
            // This collects "201".
            while (n > 0) {
                val q = n / base
                val r = (n % base).toInt()
                val step = step(
                    "$n : $base = $q, остаток $r" +
                        if (r >= 10) " — это цифра ${digit(r)}." else "."
                )
                rows += DivisionRow(n, q, withLetter(r), step)
                result.append(digit(r))
                n = q
            }
            val fold = step(
                "Частное стало нулём. Читаем остатки снизу вверх: ${result.reverse()}."
            )
            blocks += RadixBlock.Division(rows, fold)
        }

        /**
         * Перевод между степенями двойки через двоичную: каждая цифра
         * соответствует группе бит.
         */
        fun viaGroups(number: String, from: Int, to: Int) {
            // `from` and `to` differ, so base 2 is on at most one side. For example, 8 → 16 goes
            // through binary in two stages.
            when {
                from == 2 -> fromBinary(number, bitsOf(to))
                to == 2 -> toBinary(number, bitsOf(from))
                else -> {
                    stage("Из ${genitive(from)} в двоичную")
                    val binary = toBinary(number, bitsOf(from))
                    stage("Из двоичной в ${accusative(to)}")
                    fromBinary(binary, bitsOf(to))
                }
            }
        }

        /**
         * Each digit is padded to `bits` width. For octal "17" this gives "001" and "111", which
         * merge into "001111". The leading zeros are then trimmed to "1111", and the result is
         * returned for `fromBinary`.
         */
        fun toBinary(number: String, bits: Int): String {
            val groups = number.map { c ->
                val d = DIGITS.indexOf(c)
                val bin = d.toString(2).padStart(bits, '0')
                val step = step(
                    (if (d >= 10) "$c ($d)" else "$c") + " = $bin."
                )
                Group(c.toString(), bin, 0, step)
            }
            blocks += RadixBlock.Groups(groups, opened)
            val merged = groups.joinToString("") { it.bottom }
            val binary = merged.trimStart('0').ifEmpty { "0" }
            val result = step(
                "Склеиваем ${groupName(bits)}: $merged" +
                    if (binary != merged) " — ведущие нули отбрасываем: $binary." else "."
            )
            blocks += RadixBlock.Formula(
                listOf(
                    FormulaLine(
                        listOf(Piece.Plain(binary), Piece.Sub("2")),
                        result,
                    )
                )
            )
            return binary
        }

        fun fromBinary(binary: String, bits: Int) {
            // This counts the zeros that make the length a multiple of `bits`. A length of 4 with
            // 3 bits needs 2 zeros, and a length of 6 needs 0.
            val missing = (bits - binary.length % bits) % bits
            val padded = "0".repeat(missing) + binary
            val split = step(
                "Делим цифры на ${groupName(bits)} справа налево" +
                    if (missing > 0) ", слева дописываем ${zeros(missing)}." else "."
            )
            val chunks = padded.chunked(bits)

            // Подсказки к группам нумеруются справа налево.
            val stepOf = chunks.indices.reversed().associateWith { i ->
                val d = chunks[i].toInt(2)
                step(
                    "${chunks[i]} = ${digit(d)}" +
                        if (d >= 10) " ($d)." else "."
                )
            }
            val groups = chunks.mapIndexed { i, chunk ->
                val d = chunk.toInt(2)
                Group(
                    chunk,
                    digit(d),
                    if (i == 0) missing else 0,
                    stepOf.getValue(i),
                )
            }
            blocks += RadixBlock.Groups(groups, split)
        }
    }

    /**
     * `bits` is always 2, 3 or 4 here, because a grouping call never uses base 2 for its own side.
     */
    private fun groupName(bits: Int) = when (bits) {
        2 -> "пары"
        3 -> "триады"
        else -> "тетрады"
    }

    /** «1 нуль», «2 нуля», «3 нуля», «5 нулей». */
    private fun zeros(n: Int) = when {
        // The Russian plural follows the last two digits: 1 gives "нуль", 2–4 give "нуля", and
        // 11–14 give "нулей". Callers pass at most 3.
        n % 10 == 1 && n % 100 != 11 -> "$n нуль"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "$n нуля"
        else -> "$n нулей"
    }

    private fun pow(base: Long, exponent: Int): Long {
        var result = 1L
        // An exponent of 0 returns 1. Each power is multiplied by a nonzero digit and stays at
        // most the parsed value, so it fits in a Long.
        repeat(exponent) { result *= base }
        return result
    }
}
