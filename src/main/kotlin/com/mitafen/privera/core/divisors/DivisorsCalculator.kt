/*
 * Turns typed numbers into a numbered, step-by-step solution. It factorizes each number by trial
 * division, then either lists every divisor of a single composite number or finds the GCD and LCM
 * of several numbers. compute validates the input and creates one Builder. It then calls stage,
 * factorize, divisorPairs or gcdAndLcm in a fixed order. Each of those appends step captions and
 * display blocks to the builder's two shared lists, and build copies both lists together with the
 * answer pieces into a DivisorsLayout. A step's number is its position in the caption list, so the
 * call order decides the numbering.
 */
package com.mitafen.privera.core.divisors

import com.mitafen.privera.core.column.Places
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/** Делители, НОД и НОК: из чисел собирается [DivisorsLayout]. */
object DivisorsCalculator {

    /** Наибольшее допустимое число. */
    const val MAX = 1_000_000L

    /**
     * Одно число — разложение и, для составного, все его делители; несколько — НОД и НОК.
     */
    fun compute(inputs: List<String>): DivisorsResult {
        // Blank fields are dropped before validation, so an input like listOf(" 12 ", "") is
        // treated as the single number 12.
        val texts = inputs.map(String::trim).filter(String::isNotEmpty)
        if (texts.isEmpty()) return DivisorsResult.Problem("Введите число")
        val numbers = texts.map(String::toLongOrNull)
        // One unparsable or out-of-range entry rejects the whole input; nothing is built in that
        // case.
        if (numbers.any { it == null || it !in 1L..MAX }) {
            return DivisorsResult.Problem("Нужны натуральные числа: от 1 до 1 000 000")
        }
        // Safe to force-unwrap here because the check above has already excluded null.
        val values = numbers.map { it!! }
        val b = Builder()
        // Only a composite single number gets its own stages and the divisor section. For 1 or a
        // prime (for example 7), the factor table alone is the whole solution.
        val explain = values.size == 1 && values[0] > 1 && !isPrime(values[0])
        // Each number is factorized in input order. With several numbers, each one gets its own
        // "Разложим n" stage before its table.
        val factors = values.map { n ->
            if (values.size > 1 || explain) b.stage("Разложим $n")
            b.factorize(n)
        }
        // The single-number branch uses factors[0]. The other branch needs at least two values,
        // which the size check guarantees.
        return if (values.size == 1) {
            val n = values[0]
            if (!explain) {
                // простое (или 1) — разложение и есть ответ
                DivisorsResult.Done(b.build(answer = singleAnswer(n, factors[0])))
            } else {
                b.stage("Делители $n")
                // divisorPairs is called after the factorization steps, so its step numbers
                // continue after them and its closing check can rely on the exponents in
                // factors[0].
                val count = b.divisorPairs(n, factors[0])
                DivisorsResult.Done(
                    b.build(
                        answer = singleAnswer(n, factors[0]) + Piece.Plain(
                            ",  $count ${Places.plural(
                                count,
                                "делитель",
                                "делителя",
                                "делителей",
                            )}",
                        ),
                    ),
                )
            }
        } else {
        b.stage("НОД и НОК")
        // The GCD/LCM steps are appended after every factorization. gcdAndLcm also writes the
        // steps that the returned pair summarizes.
        val (gcd, lcm) = b.gcdAndLcm(values, factors)
        val args = values.joinToString("; ")
        DivisorsResult.Done(
            b.build(
                answer = listOf(Piece.Plain("НОД($args) = $gcd,  НОК($args) = $lcm")),
            ),
        )
        }
    }

    /**
     * The order of branches matters: 1 has an empty factor map, and a prime has exactly one factor
     * with exponent 1. Anything else is written out as a product, for example 12 = 2² · 3.
     */
    private fun singleAnswer(n: Long, factors: Map<Long, Int>): List<Piece> = when {
        n == 1L -> listOf(Piece.Plain("1 — не простое и не составное"))
        factors.size == 1 && factors.values.single() == 1 -> listOf(Piece.Plain("$n — простое число"))
        else -> listOf(Piece.Plain("$n = ")) + powers(factors)
    }

    /** Разложение кусками: основания обычным текстом, показатели больше 1 — верхним индексом. */
    private fun powers(factors: Map<Long, Int>): List<Piece> = factors.entries.flatMapIndexed { i, (p, k) ->
        listOfNotNull(
            Piece.Plain(if (i == 0) "$p" else " · $p"),
            if (k > 1) Piece.Sup("$k") else null,
        )
    }

    /** То же разложение строкой: "2³, 5²". */
    private fun powersText(factors: Map<Long, Int>): String =
        factors.entries.joinToString(", ") { (p, k) -> if (k > 1) "$p" + superscript(k) else "$p" }

    /**
     * Only exponents 2 and 3 get superscript characters; larger ones are spelled out, so {2:4}
     * gives "2 в степени 4".
     */
    private fun superscript(k: Int): String = when (k) {
        2 -> "²"
        3 -> "³"
        else -> " в степени $k"
    }

    /**
     * Holds the only mutable state of a computation. Blocks and captions grow in step with each
     * other, and each block remembers the step number its stage opened with.
     */
    private class Builder {
        val blocks = mutableListOf<DivisorsBlock>()
        /** Подписи шагов по порядку; номер шага — его позиция в списке. */
        val captions = mutableListOf<String>()

        /**
         * Returns the new size of the list, so the first step is 1 and numbering has no gaps.
         */
        fun step(caption: String): Int {
            captions += caption
            return captions.size
        }

        /** Заголовок этапа решения. */
        fun stage(title: String) {
            // Первый этап открывается с нуля, остальные — со следующего шага.
            opened = if (blocks.isEmpty()) 0 else captions.size + 1
            // Example: with three captions already recorded, a later stage is stored as opened =
            // 4, the number the next step will get.
            blocks += DivisorsBlock.Stage(title, opened)
        }

        /**
         * Assigned only in stage. Every table and pairs block picks up the value current at the
         * time it is added.
         */
        private var opened = 0

        /**
         * Copies are taken so that later calls on the builder cannot change a layout that has
         * already been returned.
         */
        fun build(answer: List<Piece>) = DivisorsLayout(blocks.toList(), captions.toList(), answer)

        /** Разложение на простые множители делением; таблица делений — в блок, множители — в формулу. */
        fun factorize(n: Long): Map<Long, Int> {
            val rows = mutableListOf<FactorRow>()
            val factors = linkedMapOf<Long, Int>()
            // 1 gets one explanatory step and a one-row table, and returns an empty map. Callers
            // treat an empty map as "no prime factors".
            if (n == 1L) {
                val s = step("У 1 простых множителей нет: единица не простая и не составная.")
                blocks += DivisorsBlock.FactorTable(listOf(FactorRow(1, null, s)), opened)
                return factors
            }
            var m = n
            // Candidates go 2, 3, 5, 7, 9, …. Odd composites such as 9 never divide m, because
            // their prime factors have already been divided out.
            var p = 2L
            val skipped = mutableListOf<Long>()
            while (m > 1) {
                // Once p² > m, the remainder m has no divisor up to its square root, so it is
                // prime. That ends the loop in the else branch.
                if (p * p <= m) {
                    if (m % p == 0L) {
                        // Failed primes are mentioned only in the caption of the next successful
                        // division. Example n = 35: "35 на 2, 3 не делится — пробуем 5: 35 : 5 =
                        // 7."
                        val tried = when {
                            skipped.isEmpty() -> ""
                            skipped.size <= 4 -> "$m на ${skipped.joinToString(", ")} не делится — пробуем $p: "
                            else -> "$m на простые числа от ${skipped.first()} до ${skipped.last()} не делится — пробуем $p: "
                        }
                        val s = step("$tried$m : $p = ${m / p}.")
                        rows += FactorRow(m, p, s)
                        factors[p] = (factors[p] ?: 0) + 1
                        m /= p
                        skipped.clear()
                        if (m == 1L) rows += FactorRow(1, null, s)
                    } else {
                        // Only primes are listed as tried, so odd composite candidates never
                        // appear in the caption.
                        if (isPrime(p)) skipped += p
                        p = if (p == 2L) 3L else p + 2
                    }
                } else {
                    // m == n means no division happened, so n itself is prime. 2 and 3 get a short
                    // message because the loop never tried any divisor for them.
                    val s = if (m == n) {
                        if (n < 4) step("$n — простое число: делится только на 1 и на себя.")
                        else step("На простые числа до ${isqrt(n)} число $n не делится — значит, оно простое.")
                    } else {
                        step("$m — простое число: делим его на само себя. $m : $m = 1.")
                    }
                    // Последнее деление m : m и строка с единицей.
                    rows += FactorRow(m, m, s)
                    rows += FactorRow(1, null, s)
                    factors[m] = (factors[m] ?: 0) + 1
                    m = 1
                }
            }
            blocks += DivisorsBlock.FactorTable(rows, opened)
            // A prime n (one factor, exponent 1) needs no summary formula. For 8 = {2:3} the
            // formula "8 = 2 · 2 · 2 = 2³" is still produced.
            if (factors.size <= 1 && factors.values.none { it > 1 }) return factors
            val repeated = factors.values.any { it > 1 }
            val s = step(
                "Собираем множители" +
                    (if (repeated) " и записываем одинаковые степенью" else "") + ".",
            )
            // Repeats each prime by its exponent. {2:2, 3:1} gives "2 · 2 · 3", followed by " = 2²
            // · 3" when some exponent is above 1.
            val expanded = factors.entries.flatMap { (prime, k) -> List(k) { prime } }.joinToString(" · ")
            blocks += DivisorsBlock.Formula(
                listOf(
                    FormulaLine(
                        buildList {
                            add(Piece.Plain("$n = $expanded"))
                            if (repeated) { add(Piece.Plain(" = ")); addAll(powers(factors)) }
                        },
                        s,
                    ),
                ),
            )
            return factors
        }

        /** Делители парами d и n : d при переборе d до корня из n, затем список и проверка по разложению. */
        fun divisorPairs(n: Long, factors: Map<Long, Int>): Int {
            // i runs only to the integer square root, because every divisor above it is the
            // partner n : i of one below.
            val top = isqrt(n)
            val square = top * top == n
            val bound = if (square) {
                "от 1 до $top, ведь $top · $top = $n"
            } else {
                "от 1 до $top, ведь ${top + 1} · ${top + 1} = ${(top + 1) * (top + 1)} уже больше $n"
            }
            val pairs = mutableListOf<DivisorPair>()
            val skipped = mutableListOf<Long>()
            // i = 1 always divides, so the first step always carries the introduction and the
            // search bound.
            for (i in 1..top) {
                if (n % i != 0L) {
                    skipped += i
                    continue
                }
                val caption = buildString {
                    if (i == 1L) {
                        append("Делители ищем парами: делитель d даёт второй, $n : d. ")
                        append("Перебираем d $bound. ")
                    }
                    // Non-divisors seen since the last divisor are folded into the next caption
                    // and then cleared. Example n = 36: "36 на 5 не делится — 36 : 6 = 6."
                    if (skipped.isNotEmpty()) {
                        append("$n на ${range(skipped)} не делится — ")
                    }
                    append("$n : $i = ${n / i}.")
                    if (i * i == n) append(" Пара из одного числа: $i · $i = $n.")
                }
                pairs += DivisorPair(i, n / i, step(caption))
                skipped.clear()
            }
            blocks += DivisorsBlock.Pairs(pairs, opened)
            // For n = 12 the pairs are (1,12), (2,6), (3,4). Small numbers top-down plus large
            // numbers bottom-up give 1, 2, 3, 4, 6, 12. For a square, the pair (6,6) of 36 is
            // skipped on the way back, so 6 is counted once.
            val divisors = pairs.map(DivisorPair::small) + pairs.reversed()
                .filter { it.small != it.large }
                .map(DivisorPair::large)
            // Итог перебора и подсчёт делителей — подпись к списку делителей.
            val tail = buildString {
                // Whatever is still in skipped lies after the last divisor, for example 3 for n =
                // 14. It is reported here instead of in a pair caption.
                if (skipped.isNotEmpty()) {
                    append("$n на ${range(skipped)} не делится — перебор окончен. ")
                }
                append("Выписываем по возрастанию: левые числа пар сверху вниз, затем правые снизу вверх. ")
                val count = "${divisors.size} ${Places.plural(divisors.size, "делитель", "делителя", "делителей")}"
                if (square) {
                    append("Всего $count — нечётное число: $n — точный квадрат, и $top остался без пары.")
                } else {
                    append("Всего $count — по два в каждой паре.")
                }
            }
            val listed = step(tail)
            // Число делителей по разложению: (k₁ + 1) · (k₂ + 1) · …
            val terms = factors.values.map { "$it + 1" }
            // A single factor keeps no parentheses: 8 gives "3 + 1". 12 = {2:2, 3:1} gives "(2 +
            // 1) · (1 + 1)", which equals 6.
            val product = if (terms.size == 1) terms.single() else terms.joinToString(" · ") { "($it)" }
            val check = step(
                "Проверка по разложению: к каждому показателю степени прибавляем 1 и перемножаем — $product = ${divisors.size}, сходится.",
            )
            blocks += DivisorsBlock.Formula(
                listOf(
                    FormulaLine(listOf(Piece.Plain("Делители $n: ${divisors.joinToString(", ")}")), listed),
                    FormulaLine(listOf(Piece.Plain("$product = ${divisors.size}")), check),
                ),
            )
            return divisors.size
        }

        /** НОД — по вхождениям (min степени), НОК — по охвату (max степени). */
        fun gcdAndLcm(values: List<Long>, factors: List<Map<Long, Int>>): Pair<Long, Long> {
            val args = values.joinToString("; ")
            val gcdLines = mutableListOf<FormulaLine>()

            // A prime is common only if it is a key in every map. Because 1 has an empty map, any
            // input containing 1 makes this list empty, and the GCD is 1.
            val common = factors.map { it.keys }.reduce { a, b -> a intersect b }.sorted()
            // getValue cannot fail here, since every prime in common is present in each map.
            // Example 12 = {2:2, 3:1}, 18 = {2:1, 3:2} gives {2:1, 3:1}, so the GCD is 6.
            val gcdFactors = common.associateWith { p -> factors.minOf { it.getValue(p) } }
            val gcd = gcdFactors.entries.fold(1L) { acc, (p, k) -> acc * pow(p, k) }

            val smallest = values.min()
            // The distinct-count condition keeps input like "6; 6" from being described as one
            // number dividing another.
            val dividesAll = values.all { it % smallest == 0L } && values.distinct().size > 1
            if (common.isEmpty()) {
                val s = step("Общих простых множителей нет — числа взаимно простые: НОД = 1.")
                gcdLines += FormulaLine(listOf(Piece.Plain("НОД($args) = 1")), s)
            } else {
                val note = if (dividesAll) {
                    val others = values.filter { it != smallest }.distinct().joinToString(" и ")
                    " $others делится на $smallest — НОД равен меньшему числу."
                } else {
                    ""
                }
                val s = step(
                    "Общие множители — " + common.joinToString(" и ") +
                        ". Берём каждый в наименьшей степени: ${powersText(gcdFactors)}." + note,
                )
                gcdLines += FormulaLine(listOf(Piece.Plain("НОД($args) = ")) + product(gcdFactors, gcd), s)
            }

            val all = factors.flatMap { it.keys }.distinct().sorted()
            // A prime missing from a number counts as exponent 0. For 12 and 18 this gives {2:2,
            // 3:2}, so the LCM is 36.
            val lcmFactors = all.associateWith { p -> factors.maxOf { it[p] ?: 0 } }
            val lcm = lcmFactors.entries.fold(1L) { acc, (p, k) -> acc * pow(p, k) }
            // all is empty only when every input is 1.
            val lcmCaption = if (all.isEmpty()) {
                step("Простых множителей нет ни у одного числа — НОК = 1.")
            } else {
                step(
                    "Берём все множители, каждый в наибольшей степени: ${powersText(lcmFactors)}." +
                        if (gcd == 1L && values.size == 2) " У взаимно простых чисел НОК равен их произведению." else "",
                )
            }
            gcdLines += FormulaLine(listOf(Piece.Plain("НОК($args) = ")) + product(lcmFactors, lcm), lcmCaption)

            // With exactly two numbers, GCD · LCM equals a · b; for 12 and 18 both sides are 216.
            // The products fit in Long because each value is at most MAX.
            if (values.size == 2) { // для двух чисел НОД · НОК = a · b
                val a = values[0]
                val b = values[1]
                val check = step(
                    "Проверка: НОД · НОК = a · b. ${grouped(gcd * lcm)} = ${grouped(a * b)} — сходится.",
                )
                gcdLines += FormulaLine(
                    listOf(Piece.Plain("$gcd · $lcm = ${grouped(gcd * lcm)} = $a · $b")),
                    check,
                )
            }
            blocks += DivisorsBlock.Formula(gcdLines)
            return gcd to lcm
        }

        /** Произведение множителей со степенями, затем значения степеней и итог. */
        private fun product(factors: Map<Long, Int>, value: Long): List<Piece> {
            // An empty factor map stands for the value 1.
            if (factors.isEmpty()) return listOf(Piece.Plain("1"))
            val pieces = powers(factors).toMutableList()
            val values = factors.map { (p, k) -> pow(p, k) }
            // The line of powers is written out only when it adds something. {2:2, 3:2} gives "2²
            // · 3² = 4 · 9 = 36", while {2:3} gives just "2³ = 8".
            if (factors.values.any { it > 1 } && values.size > 1) {
                pieces += Piece.Plain(" = " + values.joinToString(" · "))
            }
            // A lone prime with exponent 1, such as {3:1}, already shows its value, so no "=
            // value" is added.
            if (factors.size > 1 || factors.values.any { it > 1 }) {
                pieces += Piece.Plain(" = $value")
            }
            return pieces
        }

        private fun isqrt(n: Long): Long {
            var x = 1L
            // Counts up from 1; for n up to MAX this takes at most about a thousand steps. It
            // returns 1 for n from 1 to 3.
            while ((x + 1) * (x + 1) <= n) x++
            return x
        }
    }

    /**
     * Plain trial division by every d while d² ≤ n.
     */
    private fun isPrime(n: Long): Boolean {
        if (n < 2) return false
        var d = 2L
        while (d * d <= n) {
            if (n % d == 0L) return false
            d++
        }
        return true
    }

    /**
     * Multiplies p by itself k times; k = 0 gives 1.
     */
    private fun pow(p: Long, k: Int): Long {
        var r = 1L
        repeat(k) { r *= p }
        return r
    }

    /** Разряды по три через неразрывный пробел, начиная с пятизначных чисел. */
    private fun grouped(n: Long): String {
        val s = n.toString()
        if (s.length < 5) return s
        // The digits are reversed so that groups of three are counted from the right. 216000
        // becomes "000612", then "000 612", then "216 000" with a no-break space.
        return s.reversed().chunked(3).joinToString("\u00A0").reversed()
    }

    /** До четырёх чисел — перечислением, иначе только крайние. */
    private fun range(numbers: List<Long>): String =
        if (numbers.size <= 4) numbers.joinToString(", ") else "числа от ${numbers.first()} до ${numbers.last()}"
}
