/*
 * Holds the decimal and Russian-plural display helpers and the statistics solver that uses them.
 * solve picks one of three workflows by mode. Each workflow parses its text fields through list
 * and number into exact Fractions, computes its figures and records captions, formula lines and
 * tables in a fresh Writer. It returns the Writer's done result. Bad input is thrown as Reject and
 * turned into that Reject's problem in solve, and any ArithmeticException becomes a generic
 * Problem with no field.
 */
package com.mitafen.privera.core.stats

import com.mitafen.privera.core.credit.Num
import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.isqrt
import com.mitafen.privera.core.quadratic.mulExact
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

/** The exact decimal of a fraction with at most 4 places, or null if it has none. */
fun dec(f: Fraction): String? {
    // A fraction has a finite decimal only when its denominator has no prime factors but 2 and 5,
    // and the number of places is the larger exponent. For 3/8, twos=3 and fives=0, so places=3,
    // scale=1000 and the numerator is multiplied by 1000/8=125. For 1/3, d stays 3, so the result
    // is null.
    var d = f.den; var twos = 0; var fives = 0
    while (d % 2 == 0L) { d /= 2; twos++ }
    while (d % 5 == 0L) { d /= 5; fives++ }
    val places = max(twos, fives)
    if (d != 1L || places > 4) return null
    var scale = 1L
    // scale is 10^places, so it is divisible by a denominator made only of 2s and 5s with at most
    // that many of each, and scale / f.den is exact.
    repeat(places) { scale = mulExact(scale, 10) }
    return Num.format(mulExact(f.num, scale / f.den), places)
}

/** A fraction rendered as decimal when it fits, otherwise with the ≈ mark. */
fun show(f: Fraction): String = dec(f) ?: "≈ ${approx(f.toDouble())}"

/** The exact decimal, or else the fraction followed by its approximation. */
fun full(f: Fraction): String =
    dec(f) ?: "${if (f.negative) "−" else ""}${Num.format(abs(f.num), 0)}/${Num.format(f.den, 0)} ≈ ${approx(f.toDouble())}"

/** The same as [show], but parenthesized in the negative case. */
fun par(f: Fraction): String = if (f.negative) "(${show(f)})" else show(f)

/** A decimal for display, rounded to 2 places, with trailing zeros trimmed. */
fun approx(value: Double): String {
    // The value is scaled to hundredths and rounded, then trailing zero digits are dropped while
    // places remain. For example, 2.5 gives 250, which becomes 25 with 1 place, and 3.0 gives 300,
    // which becomes 3 with 0 places.
    val n = (value * 100).roundToLong()
    var r = n; var places = 2
    while (places > 0 && r % 10 == 0L) { r /= 10; places-- }
    return Num.format(r, places)
}

/** The Russian plural form for [n]: 1 лист, 2 листа, 5 листов. */
fun plural(n: Int, one: String, few: String, many: String): String = plural(n.toLong(), one, few, many)

fun plural(n: Long, one: String, few: String, many: String): String {
    // The 11..14 check must come first, because 11–14 end in 1–4 but take the "many" form. For
    // example, 21 gives "one", while 112 gives "many" because m100 is 12.
    val m100 = n % 100; val m10 = n % 10
    return when {
        m100 in 11..14 -> many
        m10 == 1L -> one
        m10 in 2..4 -> few
        else -> many
    }
}

/**
 * Статистика ряда чисел: среднее, медиана, мода и размах — шагами, по запросу — дисперсия
 * и стандартное отклонение, с поиском возможных выбросов. Частотная таблица со средним
 * взвешенным и обратная задача — найти пропущенное число по известному среднему.
 * Всё в дробях, без округлений.
 */
object StatsSolver {
    /** Наибольшее число значений в одном поле. */
    const val MAX_COUNT = 200

    // Сколько слагаемых расписывать в сумме; сколько строк таблицы моды показывать целиком.
    private const val SHOW_TERMS = 12
    /**
     * Up to this many distinct values, the mode table lists every value; beyond it, only repeated
     * ones.
     */
    private const val SHOW_COUNTS = 15

    // С какого размера ряда ищем выбросы.
    private const val OUTLIER_MIN = 5

    // знак, целая часть и необязательная дробная часть после точки или запятой
    private val NUMBER = Regex("(-?)(\\d+)(?:[.,](\\d+))?")

    /**
     * spread is read only by the SERIES workflow. The catch order does not matter, since a
     * Reject's problem keeps its field and incomplete flag while overflow yields a fieldless
     * message.
     */
    fun solve(mode: StatsMode, input: StatsInput, spread: Boolean = false): StatsResult = try {
        when (mode) {
            StatsMode.SERIES -> series(input, spread)
            StatsMode.FREQUENCY -> frequency(input)
            StatsMode.MISSING -> missing(input)
        }
    } catch (r: Reject) {
        r.problem
    } catch (e: ArithmeticException) {
        StatsResult.Problem("Числа слишком большие для точного счёта — проверьте ввод.")
    }

    // ---------- ряд: среднее, мода, медиана, размах (± дисперсия, выбросы) ----------

    private fun series(input: StatsInput, spread: Boolean): StatsResult {
        // An empty list is rejected with incomplete=true, because the field is simply not filled
        // yet. Every later step relies on xs being non-empty.
        val xs = list(input.numbers, StatsField.NUMBERS)
        if (xs.isEmpty()) {
            throw Reject("Впишите числа ряда через пробел: 3 4 4 5 4.", StatsField.NUMBERS, true)
        }
        val w = Writer()
        val answer = mutableListOf<String>()
        val n = xs.size
        // The sorted copy feeds the median, mode, range and quartiles. xs keeps input order for
        // sums and the deviation table.
        val sorted = xs.sorted()

        // 1. Упорядоченный ряд — база для медианы.
        w.step("Упорядочим ряд — от меньшего к большему.",
            sorted.joinToString(";   ") { show(it) },
            "в ряду " + n + " " + plural(n, "число", "числа", "чисел"))

        // 2. Среднее арифметическое: сумма, деленная на количество.
        val sum = total(xs)
        // The division is exact and never rounds, because n ≥ 1 here.
        val mean = sum / Fraction.of(n)
        w.step("Среднее арифметическое — сумма чисел, делённая на их количество.",
            sumLine("сумма", xs, sum),
            "среднее = " + show(sum) + " : " + n + " = " + full(mean))
        answer += "Среднее: " + show(mean)

        // 3. Медиана. Чётное количество — среднее двух средних.
        val mid = median(sorted)
        // For odd n, the 1-based middle position is (n+1)/2. For n=5 that is the 3rd number, which
        // is sorted[2], the same element median picks as sorted[n/2].
        if (n % 2 == 1) {
            val k = (n + 1) / 2
            w.step("Медиана — число в середине упорядоченного ряда.",
                n.toString() + " — нечётное количество: медиана — " + k + "-е число",
                "медиана = " + show(mid))
        } else {
            // For even n, the k-th and (k+1)-th numbers are sorted[k-1] and sorted[k]. For n=4
            // these are sorted[1] and sorted[2], and par wraps a negative second term in
            // parentheses.
            val k = n / 2
            w.step("Медиана — число в середине упорядоченного ряда; " +
                    "у чётного количества — среднее двух средних.",
                n.toString() + " — чётное количество: медиана — среднее " + k + "-го и " +
                        (k + 1) + "-го чисел",
                "медиана = (" + show(sorted[k - 1]) + " + " + par(sorted[k]) + ") : 2 = " + full(mid))
        }
        answer += "Медиана: " + show(mid)

        // 4. Мода — или честно «нет».
        answer += mode(w, sorted)

        // 5. Размах.
        val range = sorted.last() - sorted.first()
        w.step("Размах — разность наибольшего и наименьшего чисел.",
            "размах = " + show(sorted.last()) + " − " + par(sorted.first()) + " = " + show(range))
        answer += "Размах: " + show(range)

        // 6. Дисперсия и станд. отклонение — по явному запросу (D = Σ(xᵢ−x̄)²/n).
        if (spread) answer += spread(w, xs, mean)

        // 7. Возможные выбросы — с пересчётом без них.
        outliers(w, xs, sorted)?.let { answer += it }
        // done flushes formula lines still pending after the last step.
        return w.done(answer)
    }

    /**
     * Counting over the sorted list keeps the count map's keys in ascending order, so table rows
     * and tied modes come out from smallest to largest.
     */
    private fun mode(w: Writer, sorted: List<Fraction>): String {
        // Сколько раз встречается каждое число; длинную таблицу сокращаем до повторов.
        val counts = sorted.groupingBy { it }.eachCount()
        // This cannot fail on an empty map, because series rejects an empty list before calling
        // this.
        val max = counts.values.max()
        val caption = "Мода — число, которое встречается чаще других."
        if (max == 1) {
            w.step(caption, "все числа разные — моды нет")
            return "Моды нет"
        }
        // Rows for values seen once are filtered out only for long series. Since max > 1 at this
        // point, at least one row remains.
        val shown = if (counts.size <= SHOW_COUNTS) counts else counts.filterValues { it > 1 }
        w.table(caption,
            listOf("Число", "Сколько раз"),
            shown.map { (v, c) -> listOf(show(v), c.toString()) })
        // Ties all count. For 1 1 2 2 3, max is 2 and the modes are 1 and 2.
        val modes = counts.filterValues { it == max }.keys.toList()
        val times = max.toString() + " " + plural(max, "раз", "раза", "раз")
        return if (modes.size == 1) {
            w.add(show(modes[0]) + " встречается " + times +
                " — чаще остальных: мода " + show(modes[0]))
            "Мода: " + show(modes[0])
        } else {
            val list = words(modes.map(::show))
            w.add(list + " — по " + times + ": у ряда " + modes.size + " " +
                plural(modes.size, "мода", "моды", "мод"))
            "Моды: $list"
        }
    }

    /**
     * This is population variance, dividing by n rather than n−1. For 2 4 4 4 5 5 7 9, the mean is
     * 5 and the squares are 9 1 1 1 0 0 4 16. They sum to 32, so D = 32:8 = 4 and σ = 2.
     */
    private fun spread(w: Writer, xs: List<Fraction>, mean: Fraction): List<String> {
        val deviations = xs.map { it - mean }
        val squares = deviations.map { it * it }
        w.table("Отклонения от среднего и их квадраты. Сумма отклонений всегда равна нулю.",
            listOf("Число", "Отклонение", "Квадрат"),
            xs.indices.map { i -> listOf(show(xs[i]), show(deviations[i]), show(squares[i])) })
        val d = total(squares) / Fraction.of(xs.size)
        // sqrt returns an exact root or null. When it is null, σ falls back to a rounded double.
        val sigma = sqrt(d)
        // The squares are written out term by term only for at most SHOW_TERMS values that all
        // have exact decimals; otherwise only their total is shown.
        val sumText =
            if (xs.size <= SHOW_TERMS && squares.all { dec(it) != null })
                "(" + squares.joinToString(" + ") { show(it) } + ")"
            else show(total(squares))
        w.step("Дисперсия — среднее квадратов отклонений, стандартное отклонение — корень из неё.",
            "D = " + sumText + " : " + xs.size + " = " + full(d),
            if (sigma != null) "σ = √D = " + show(sigma)
            else "σ = √" + show(d) + " ≈ " + approx(Math.sqrt(d.toDouble())))
        return listOf(
            "Дисперсия: " + show(d),
            "Стандартное отклонение: " + (sigma?.let { show(it) } ?: "≈ " + approx(Math.sqrt(d.toDouble())))
        )
    }

    // Выброс — значение дальше чем на три межквартильных размаха от квартилей. Ищем только
    // в рядах от OUTLIER_MIN чисел и если выбросов не больше четверти ряда; показываем
    // пересчёт без них.
    private fun outliers(w: Writer, xs: List<Fraction>, sorted: List<Fraction>): String? {
        // Fewer than OUTLIER_MIN numbers never report outliers.
        val n = sorted.size
        if (n < OUTLIER_MIN) return null
        // For odd n, the middle element is left out of both halves. For n=5, the lower half is
        // indices 0..1 and the upper half is 3..4.
        val q1 = median(sorted.subList(0, n / 2))
        val q3 = median(sorted.subList((n + 1) / 2, n))
        val iqr = q3 - q1
        // A zero spread between quartiles, as when most values are equal, would make every
        // differing value look far, so the search stops.
        if (iqr.isZero) return null
        val fence = iqr * Fraction.of(3)
        // For 1 2 3 4 5 6 7 100, q1 = 2.5, q3 = 6.5, the IQR is 4 and the fence is 12. Only values
        // above 18.5 are far, so 100 is found. distinct makes a repeated far value named once.
        val far = sorted.filter { it < q1 - fence || it > q3 + fence }.distinct()
        // The cap counts distinct far values. With n=8, at most 2 are allowed.
        if (far.isEmpty() || far.size > n / 4) return null
        // Every copy of a far value is removed, and the remaining numbers keep their input order.
        val rest = xs.filter { it !in far }
        val restSorted = rest.sorted()
        val restSum = total(rest)
        val restMean = restSum / Fraction.of(rest.size)
        val restMedian = median(restSorted)
        val restRange = restSorted.last() - restSorted.first()
        val named = words(far.map(::show))
        val one = far.size == 1
        w.step("Похоже на " + (if (one) "выброс" else "выбросы") + ": " + named +
                " — далеко от остальных чисел. Так бывает, если при записи потеряли запятую. " +
                "Пересчитаем без " + (if (one) "него" else "них") + ".",
            "без " + (if (one) "него" else "них") + " " + rest.size + " " +
                plural(rest.size, "число", "числа", "чисел") +
                ": от " + show(restSorted.first()) + " до " + show(restSorted.last()),
            "среднее = " + show(restSum) + " : " + rest.size + " = " + full(restMean),
            "медиана = " + show(restMedian),
            "размах = " + show(restSorted.last()) + " − " + par(restSorted.first()) +
                " = " + show(restRange))
        // This one-line summary goes into the answer list, while the step above shows the full
        // recount.
        return "Похоже на " + (if (one) "выброс" else "выбросы") + ": " + named +
            "; без " + (if (one) "него" else "них") +
            " размах " + show(restRange) + ", среднее " + show(restMean) +
            ", медиана " + show(restMedian)
    }

    // ---------- частотная таблица + среднее взвешенное ----------

    private fun frequency(input: StatsInput): StatsResult {
        // Both lists go through the same parser, so counts may be fractional here and are checked
        // separately below.
        val values = list(input.numbers, StatsField.NUMBERS)
        val rawCounts = list(input.counts, StatsField.COUNTS)
        if (values.isEmpty()) {
            throw Reject("Впишите значения через пробел или «;»: 2 3 4 5.", StatsField.NUMBERS, true)
        }
        if (rawCounts.isEmpty()) {
            throw Reject("Впишите, сколько раз встречается каждое значение.", StatsField.COUNTS, true)
        }
        // The incomplete flag is true only when counts lag behind values, as while the counts
        // field is still being typed. Extra counts are a plain error.
        if (values.size != rawCounts.size) {
            throw Reject("Значений ${values.size}, а чисел «сколько раз» ${rawCounts.size} — " +
                "их должно быть поровну.", StatsField.COUNTS, rawCounts.size < values.size)
        }
        // Zero and negative counts are rejected. Positive non-integers are allowed and are then
        // treated as weights.
        if (rawCounts.any { it.negative || it.isZero }) {
            throw Reject("«Сколько раз» — числа больше нуля.", StatsField.COUNTS)
        }
        // This flag decides the whole branch: integer counts get sorting, a cumulative column, a
        // median and a mode, while weights get only the mean.
        val integer = rawCounts.all { it.isInteger }
        // Совпавшие значения объединяем, складывая их частоты.
        val merged = LinkedHashMap<Fraction, Fraction>()
        // Repeated values are merged by adding their counts. Values 2 2 3 with counts 1 4 5 become
        // 2→5 and 3→5, kept in first-appearance order.
        for ((v, c) in values.zip(rawCounts)) merged[v] = (merged[v] ?: Fraction.ZERO) + c
        // Sorting by value is required for the cumulative column, valueAt and the range's first
        // and last entries.
        val pairs = merged.entries.map { it.key to it.value }.let {
            // целые частоты — по возрастанию значений; веса — в порядке ввода
            if (integer) it.sortedBy { p -> p.first } else it
        }
        val products = pairs.map { (v, c) -> v * c }
        val n = total(pairs.map { it.second })
        val sum = total(products)
        // n is positive because every count is above zero, so this division cannot be by zero.
        val mean = sum / n
        val w = Writer()
        val answer = mutableListOf<String>()

        // 1. Таблица частот; для целых частот — со столбцом накопленных.
        var cumulative = Fraction.ZERO
        // cumulative is updated inside the mapping lambda, so each row carries the running total
        // up to and including itself.
        val rows = pairs.mapIndexed { i, (v, c) ->
            cumulative += c
            val row = listOf(show(v), show(c), show(products[i]))
            // The totals row gets an empty fourth cell only when the cumulative column exists, so
            // every row matches the header width.
            if (integer) row + show(cumulative) else row
        } + listOf(if (integer) listOf("Всего", show(n), show(sum), "")
        else listOf("Всего", show(n), show(sum)))
        w.table(
            if (integer)
                "Таблица частот по возрастанию значений: произведение значения на число раз " +
                    "и сколько набралось нарастающим итогом."
            else
                "Каждое значение умножаем на его вес — так получается вклад группы.",
            if (integer) listOf("Значение", "Сколько раз", "Произведение", "Накоплено")
            else listOf("Значение", "Вес", "Произведение"),
            rows)
        w.step("Среднее — сумма произведений, делённая на общее количество.",
            sumLine("сумма произведений", products, sum),
            sumLine("всего", pairs.map { it.second }, n),
            "среднее = " + show(sum) + " : " + show(n) + " = " + full(mean))
        answer += "Среднее: " + show(mean)

        // With weights, the result stops after the mean. Median and mode need whole counts to
        // locate positions.
        if (!integer) {
            // Для дробных весов медиана и мода не считаются.
            w.add("«Сколько раз» не целые — это веса, поэтому медиана и мода здесь не считаются")
            return w.done(answer)
        }

        // 2. Медиана — по накопленным частотам.
        val count = n.num
        // count is n's numerator, which this branch treats as the total number of observations.
        if (count % 2 == 1L) {
            // For counts 2 and 3 (total 5), k = 3. The cumulative totals are 2 and 5, so the 3rd
            // observation is the second value.
            val k = (count + 1) / 2
            val m = valueAt(pairs, k)
            w.step("Медиана — значение в середине: ищем его по столбцу «Накоплено».",
                count.toString() + " — нечётное количество: медиана — " + k + "-е значение",
                k.toString() + "-е значение по накопленным — " + show(m),
                "медиана = " + show(m))
            answer += "Медиана: " + show(m)
        } else {
            // For an even total, both middle observations are looked up. If they fall in the same
            // row, a equals b and the median line skips the averaging.
            val k = count / 2
            val a = valueAt(pairs, k)
            val b = valueAt(pairs, k + 1)
            val m = (a + b) / Fraction.of(2)
            w.step("Медиана — значение в середине: ищем его по столбцу «Накоплено».",
                count.toString() + " — чётное количество: медиана — среднее " + k + "-го и " +
                    (k + 1) + "-го значений",
                "по накопленным: " + k + "-е — " + show(a) + ", " + (k + 1) + "-е — " + show(b),
                if (a == b) "медиана = " + show(m)
                else "медиана = (" + show(a) + " + " + par(b) + ") : 2 = " + full(m))
            answer += "Медиана: " + show(m)
        }

        // 3. Мода — число с наибольшим «сколько раз».
        val max = pairs.maxOf { it.second }
        // Every value sharing the top count is a mode, in ascending value order.
        val modes = pairs.filter { it.second == max }.map { it.first }
        val caption = "Мода — значение, которое встречается чаще других."
        // The numerator of max is used for the Russian plural form, as counts are whole numbers in
        // this branch.
        val times = show(max) + " " + plural(max.num, "раз", "раза", "раз")
        when {
            // This case is checked first, so when every count is 1, "no mode" is reported even for
            // a single value.
            max == Fraction.ONE -> {
                w.step(caption, "каждое значение встречается один раз — моды нет")
                answer += "Моды нет"
            }
            modes.size == 1 -> {
                w.step(caption, "чаще всего — " + show(modes[0]) + ": " + times)
                answer += "Мода: " + show(modes[0])
            }
            else -> {
                val list = words(modes.map(::show))
                w.step(caption, list + " — по " + times)
                answer += "Моды: $list"
            }
        }

        // 4. Размах — по крайним значениям.
        val lo = pairs.first().first
        // pairs are sorted by value in this branch, so the last entry is the largest value and the
        // first is the smallest.
        val hi = pairs.last().first
        w.step("Размах — разность наибольшего и наименьшего значений.",
            "размах = " + show(hi) + " − " + par(lo) + " = " + show(hi - lo))
        answer += "Размах: " + show(hi - lo)
        return w.done(answer)
    }

    // ---------- обратная задача: найти пропущенное число ----------

    private fun missing(input: StatsInput): StatsResult {
        // The known list may be empty. Then the whole sum belongs to the missing numbers.
        val known = list(input.numbers, StatsField.NUMBERS)
        val meanList = list(input.mean, StatsField.MEAN)
        // A missing mean is marked incomplete, while several numbers in the mean field are a plain
        // error.
        if (meanList.isEmpty()) {
            throw Reject("Впишите среднее арифметическое.", StatsField.MEAN, true)
        }
        if (meanList.size > 1) throw Reject("Среднее — одно число.", StatsField.MEAN)
        val mean = meanList[0]

        // Сколько чисел всего. По умолчанию — известных плюс одно, пропущенное.
        val count: Int = if (input.total.isBlank()) {
            known.size + 1
        } else {
            // An explicit total must be a whole number in 1..MAX_COUNT after trimming; anything
            // else is rejected on the TOTAL field.
            input.total.trim().toIntOrNull()?.takeIf { it in 1..MAX_COUNT }
                ?: throw Reject("Всего чисел — натуральное число до $MAX_COUNT.", StatsField.TOTAL)
        }
        // This guarantees gap ≥ 1. A blank total always passes, since it is known.size + 1.
        if (count <= known.size) {
            throw Reject("Всего чисел должно быть больше, чем известных: их ${known.size}.", StatsField.TOTAL)
        }

        val w = Writer()
        // For known numbers 3 4 5 with mean 5, the total defaults to 4. The whole sum is 20 and
        // the known sum is 12, so the missing number is 8.
        val all = mean * Fraction.of(count)
        val knownSum = total(known)
        val rest = all - knownSum
        val gap = count - known.size
        w.step("Сумма всех чисел — среднее, умноженное на их количество.",
            "сумма всех = " + show(mean) + " · " + count + " = " + show(all))
        w.step("Сумма известных чисел.",
            if (known.isEmpty()) "известных чисел нет: сумма 0"
            else sumLine("сумма известных", known, knownSum))
        // A single gap gives the missing number itself. Several gaps only give their sum, plus the
        // equal-share value as a hint.
        val result = if (gap == 1) {
            w.step("Пропущенное число — разность этих сумм.",
                show(all) + " − " + par(knownSum) + " = " + show(rest))
            w.done(listOf("Пропущенное число: " + show(rest)))
        } else {
            val each = rest / Fraction.of(gap)
            w.step("Пропущено $gap ${plural(gap, "число", "числа", "чисел")}: " +
                    "разность — их сумма, каждое отдельно не найти.",
                "сумма пропущенных = " + show(all) + " − " + par(knownSum) + " = " + show(rest),
                "если они равны — каждое " + full(each))
            // The plural forms here are genitive ("числа", "чисел", "чисел") to follow "сумма
            // пропущенных".
            w.done(listOf("Сумма пропущенных $gap ${plural(gap, "числа", "чисел", "чисел")}: " + show(rest)))
        }
        return result
    }

    // ---------- разбор списка чисел ----------

    /**
     * Числа через пробелы или «;». Знак «−» понимается как минус, запятая перед пробелом
     * или в конце строки — разделитель списка, а не десятичная.
     */
    internal fun list(text: String, field: StatsField): List<Fraction> {
        // The typographic minus U+2212 is treated as an ordinary hyphen minus.
        val s = text.replace('\u2212', '-')
        // запятая в конце токена — не дробный разделитель, а разделитель списка
        val cleaned = s.replace(Regex(",(?=\\s|$)"), " ")
        // Empty tokens are dropped, so blank text yields an empty list rather than an error.
        val tokens = cleaned.split(Regex("[;\\s]+")).filter { it.isNotEmpty() }
        // The count limit is checked before any token is parsed.
        if (tokens.size > MAX_COUNT) {
            throw Reject("Не больше $MAX_COUNT чисел.", field)
        }
        return tokens.map { number(it, field) }
    }

    private fun number(token: String, field: StatsField): Fraction {
        // Only an optional leading "-", digits and an optional decimal part match. "+3", ".5" and
        // "1." are rejected.
        val m = NUMBER.matchEntire(token) ?: run {
            // Несколько точек или запятых — скорее всего, числа записаны слитно.
            if (token.count { it == ',' || it == '.' } > 1) {
                throw Reject("«$token» — непонятно, где дробь: числа разделяйте пробелом " +
                        "или «;», запятая — десятичная.", field)
            }
            throw Reject("«$token» — не число.", field)
        }
        val intPart = m.groupValues[2]
        val frac = m.groupValues[3]
        // These limits keep raw at no more than 13 digits, which fits in a Long, and den at no
        // more than 10^4.
        if (intPart.length > 9 || frac.length > 4) {
            throw Reject("Не больше 9 цифр до запятой и 4 после.", field)
        }
        var den = 1L
        repeat(frac.length) { den *= 10 }
        // For "-2,05": intPart is "2" and frac is "05", so raw = 205 and den = 100, and the value
        // is −205/100.
        val raw = (intPart + frac).toLong()
        return Fraction.of(if (m.groupValues[1].isNotEmpty()) -raw else raw, den)
    }

    // ---------- вспомогательное ----------

    private fun total(xs: List<Fraction>): Fraction =
        xs.fold(Fraction.ZERO) { acc, x -> acc + x }

    /** Медиана уже упорядоченного ряда: среднее двух средних у чётного количества. */
    private fun median(sorted: List<Fraction>): Fraction {
        // For an even size, this averages the two middle elements. For 1 3 4 8, that is (3+4)/2 =
        // 7/2.
        val n = sorted.size
        return if (n % 2 == 1) sorted[n / 2]
        else (sorted[n / 2 - 1] + sorted[n / 2]) / Fraction.of(2)
    }

    /** Точный квадратный корень из дроби с обоими точными квадратами; иначе null. */
    private fun sqrt(f: Fraction): Fraction? {
        // Both the numerator and the denominator must be perfect squares. For 9/4 the result is
        // 3/2; for 2 it is null.
        if (f.negative) return null
        val n = isqrt(f.num)
        val d = isqrt(f.den)
        return if (n * n == f.num && d * d == f.den) Fraction.of(n, d) else null
    }

    /** «сумма = a + b + c = total» — длинный ряд не разворачиваем в километровую строку. */
    private fun sumLine(what: String, xs: List<Fraction>, sum: Fraction): String =
        when {
            // A single term prints only the sum. Up to SHOW_TERMS terms are written out, with
            // negatives after the first in parentheses. Longer lists give only the count and the
            // sum.
            xs.size == 1 -> "$what = ${show(sum)}"
            xs.size <= SHOW_TERMS -> "$what = " +
                xs.mapIndexed { i, x -> if (i == 0) show(x) else par(x) }
                    .joinToString(" + ") + " = " + show(sum)
            else -> "$what ${xs.size} ${plural(xs.size, "числа", "чисел", "чисел")} = ${show(sum)}"
        }

    /** Список имён через запятую, последнее — через «и». */
    private fun words(items: List<String>): String = when (items.size) {
        // One item is returned as is. Three items give "a, b и c".
        1 -> items[0]
        else -> items.dropLast(1).joinToString(", ") + " и " + items.last()
    }

    /** k-е значение (по одному, с учётом частот) в упорядоченной таблице — через накопленную сумму. */
    private fun valueAt(pairs: List<Pair<Fraction, Fraction>>, k: Long): Fraction {
        // k is 1-based. Each row's count is added to cum, and the first row whose running total
        // reaches k holds the k-th observation.
        var cum = 0L
        for ((v, c) in pairs) {
            cum += c.num  // частоты здесь целые
            if (k <= cum) return v
        }
        return pairs.last().first
    }
}
