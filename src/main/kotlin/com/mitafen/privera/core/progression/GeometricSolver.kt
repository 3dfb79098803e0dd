/*
 * Solves a geometric progression from a `Given`: it works out the missing first term, ratio and
 * count, and records each step of the working in a shared writer. `init` rejects zero terms and a
 * zero ratio before any division happens. `solve` calls `core` to get one or more `(b1, q)`
 * candidates, and there are several only when an even power has two rational roots. It then fills
 * in `n` from the input or through `findN`. For each candidate it runs `verify`, `results`,
 * `table` and `answerOf` in that order. Failures are thrown as `Reject`, which names the input
 * field to blame.
 */
package com.mitafen.privera.core.progression

import com.mitafen.privera.core.credit.Num
import com.mitafen.privera.core.quadratic.Fraction

/**
 * Геометрическая прогрессия: находит недостающие b_{1}, q, n и пишет ход решения.
 */
class GeometricSolver(private val g: Given) {

    /**
     * Shared log of steps. Steps appear in the order the methods run, and while `prefix` is set,
     * the lines of the current candidate carry its label.
     */
    private val w = Writer()

    /**
     * These checks come before any derivation because later code divides by given terms (`ratio`,
     * `nFromMember`) and by powers of q (`firstFrom`).
     */
    init {
        checkNonZero(g.first, ProgressionField.FIRST)
        checkNonZero(g.last, ProgressionField.LAST)
        checkNonZero(g.member, ProgressionField.MEMBER)
        g.step?.let { if (it.isZero) throw Reject("Знаменатель q не равен нулю.", ProgressionField.STEP) }
    }

    fun solve(): ProgressionResult {
        // The first map gives the input `n` to every candidate. Those copies keep `nFound` false,
        // so the answer does not repeat a given `n`. The second map sets the label prefix only
        // around `findN` and then clears it.
        val cands = core().map { if (g.n != null && it.n == null) Cand(it.b1, it.q, g.n, it.label) else it }
            .map { if (it.n == null) { w.prefix = it.label.orEmpty(); findN(it).also { w.prefix = "" } } else it }
        val answer = mutableListOf<String>()
        for (c in cands) {
            // `verify` runs before `results` and `table`, so each candidate is checked against all
            // the input before its derived values are written.
            w.prefix = c.label.orEmpty(); verify(c); results(c); table(c)
            answer += answerOf(c, cands.size > 1)
        }
        // With several candidates `answerOf` always returns one labelled line each, so `answer`
        // can only be empty when there is exactly one candidate, and `single()` holds here.
        if (answer.isEmpty()) answer += if (cands.single().n == null && g.n == null)
            "Члены — в таблице. Впишите номер n — найдутся n-й член и сумма."
        else "Все числа сходятся."
        return w.done(answer)
    }

    // ── разбор данных ──────────────────────────────────────────
    private fun core(): List<Cand> {
        val n = g.n; val q = g.step; val last = g.last; val sum = g.sum
        val idx = g.index; val mem = g.member
        // Collects known terms by position: the (index, member) pair first, then (n, last).
        val knowns = buildList {
            if (idx != null && mem != null) add(Known(idx, mem))
            if (n != null && last != null) add(Known(n, last))
        }
        // A known term at position 1 counts as the first term when `first` itself is missing.
        val b1 = g.first ?: knowns.find { it.k == 1L }?.value
        // Duplicate positions keep the first entry, so the index/member pair wins over (n, last).
        val others = knowns.filter { it.k != 1L }.distinctBy { it.k }
        // Without `n`, the sum is kept out of the count-based branches and is only used by the
        // first/last/sum branches below.
        val sumFor = if (n != null) sum else null   // сумма без номера бесполезна

        // The first matching branch wins. Any input left unused, such as a sum when b1 and q are
        // both known, is checked later by `verify`.
        return when {
            b1 != null && q != null -> listOf(Cand(b1, q))
            b1 != null && others.isNotEmpty() ->      // b1 и любой член → q
                ratio(Known(1, b1), others[0]).map { (r, lbl) -> Cand(b1, r, label = lbl) }
            q != null && others.isNotEmpty() ->       // q и член → b1
                listOf(Cand(firstFrom(q, others[0]), q))
            q != null && sumFor != null ->            // q и сумма → b1
                listOf(Cand(firstFromSum(q, n!!, sumFor), q))
            others.size >= 2 -> {                     // два члена → q [и b1]
                // Orders the two terms so that the exponent `hi.k − lo.k` passed to `ratio` is
                // positive.
                val (lo, hi) = if (others[0].k < others[1].k) others[0] to others[1] else others[1] to others[0]
                val roots = ratio(lo, hi)
                roots.map { (r, lbl) ->
                    w.prefix = lbl.orEmpty()
                    Cand(firstFrom(r, lo), r, label = lbl)
                }.also { w.prefix = "" }
            }
            // With n = 2 the sum is linear in q, for example b1 = 3 and S = 12 give q = 3.
            b1 != null && sumFor != null && n == 2L ->   // первый член и сумма двух
                listOf(Cand(b1, ratioFromTwoSum(b1, sumFor)))
            b1 != null && sumFor != null && n == 1L ->
                throw Reject("При n = 1 сумма равна первому члену — знаменатель из неё не найти.",
                    ProgressionField.N, true)
            // For n ≥ 3 the sum is a polynomial of degree n − 1 in q, and this is rejected rather
            // than solved.
            sumFor != null && (b1 != null || others.isNotEmpty()) ->
                throw Reject(
                    "Знаменатель по сумме находят из уравнения степени n − 1 — инструмент так " +
                        "не решает. Впишите знаменатель или ещё один член.")
            // Uses S(q − 1) = b_n·q − b1, which does not need `n`. Here `sum` is used directly
            // because `sumFor` is null.
            n == null && last != null && sum != null && b1 != null ->   // первый, последний, сумма
                listOf(Cand(b1, ratioFromFirstLastSum(b1, last, sum)))
            n == null && last != null && sum != null && q != null ->    // последний, сумма, знаменатель
                listOf(Cand(firstFromRatioLastSum(q, last, sum), q))
            else -> notEnough(g,
                "Из этих чисел прогрессию не найти: нужен ещё первый член или знаменатель.", "знаменатель")
        }
    }

    // ── q из двух членов:  b_hi = b_lo · q^(hi−lo) ─────────────
    private fun ratio(lo: Known, hi: Known): List<Pair<Fraction, String?>> {
        // `r = q^e`, for example b1 = 2 and b3 = 18 give e = 2 and r = 9.
        val e = hi.k - lo.k
        val r = hi.value / lo.value
        // Errors are blamed on the member field when the index/member pair took part, and
        // otherwise on the last term.
        val field = if (g.index != null && g.member != null && (hi.k == g.index || lo.k == g.index))
            ProgressionField.MEMBER else ProgressionField.LAST
        val pow = if (e == 1L) "q" else "q^{$e}"
        if (lo.k == 1L) {
            w.step("Знаменатель — из формулы n-го члена: b_{n} = b_{1} · q^{n − 1}.",
                "b_{${hi.k}} = b_{1} · $pow", "${num(hi.value)} = ${num(lo.value)} · $pow",
                "$pow = ${num(hi.value)} : ${par(lo.value)} = ${num(r)}")
        } else {
            val how = if (e == 1L) "Известны два соседних члена: знаменатель — их частное."
            else "Известны два члена: от b_{${lo.k}} до b_{${hi.k}} умножили на q ${Num.format(e, 0)} ${plural(e, "раз", "раза", "раз")}."
            w.step(how, "b_{${hi.k}} : b_{${lo.k}} = $pow", "$pow = ${num(hi.value)} : ${par(lo.value)} = ${num(r)}")
        }
        // A single step needs no root: the quotient is q itself, and the candidate has no label.
        if (e == 1L) return listOf(r to null)
        val roots = rationalRoots(r, e)
            ?: throw Reject("Знаменатель вышел нерациональным: q ≈ ${approxText(Math.pow(kotlin.math.abs(r.toDouble()), 1.0 / e) * kotlin.math.sign(r.toDouble()), 4)}. " +
                "Инструмент считает только точно.", field)
        // The empty result is read as an even power of q equal to a negative number.
        if (roots.isEmpty()) throw Reject("Чётная степень q не бывает отрицательной — такой прогрессии нет.", field)
        w.add(roots.joinToString(" или ") { "q = ${num(it)}" })
        // When there are several roots, for example ±3 from q² = 9, each becomes a candidate
        // labelled "q = …". The label is used as the step prefix and as the answer heading.
        return if (roots.size == 1) listOf(roots[0] to null)
        else roots.map { it.let { r -> r to "q = ${num(r)}" } }
    }

    // ── b1 из члена:  b_1 = b_k / q^(k−1) ──────────────────────
    private fun firstFrom(q: Fraction, m: Known): Fraction {
        // b1 = b_k / q^(k−1). For example b4 = 54 and q = 3 give 54 / 27 = 2. `m.k` is never 1
        // here, so e ≥ 1.
        val e = m.k - 1
        val b1 = m.value / q.pow(e)
        val pow = if (e == 1L) par(q) else "${base(q)}^{$e}"
        w.step("Первый член — из формулы n-го члена: b_{1} = b_{n} : q^{n − 1}.",
            "b_{1} = ${num(m.value)} : $pow = ${num(b1)}")
        return b1
    }

    // ── b1 из суммы при известном q ────────────────────────────
    private fun firstFromSum(q: Fraction, n: Long, s: Fraction): Fraction {
        // q = 1 is handled first because the general formula divides by q − 1. For example S = 12
        // and n = 4 give b1 = 3.
        if (q == Fraction.ONE) {
            val b1 = s / frac(n)
            w.step("При q = 1 все члены равны: S_{n} = n · b_{1}.",
                "b_{1} = ${num(s)} : $n = ${num(b1)}")
            return b1
        }
        val qn = q.pow(n)
        // For a rational q ≠ 1, q^n = 1 only when q = −1 and n is even, which would make the
        // denominator zero.
        if (qn == Fraction.ONE) throw Reject(
            "При q = −1 и чётном n сумма равна 0 при любом первом члене — первый член не найти.",
            ProgressionField.SUM)
        // For example q = 2, n = 3 and S = 14 give b1 = 14·1 / (8 − 1) = 2.
        val b1 = s * (q - Fraction.ONE) / (qn - Fraction.ONE)
        if (b1.isZero) throw Reject("Первый член вышел нулём — такой прогрессии нет.", ProgressionField.SUM)
        w.step("Первый член — из формулы суммы S_{n} = b_{1}(q^{n} − 1)/(q − 1).",
            "${num(s)} = b_{1} · (${base(q)}^{$n} − 1)/(${num(q)} − 1)",
            "b_{1} = ${num(s)} · (${num(q)} − 1) : (${num(qn)} − 1) = ${num(b1)}")
        return b1
    }

    // ── q из первого члена и суммы двух:  S_2 = b_1 + b_1·q ────
    private fun ratioFromTwoSum(b1: Fraction, s: Fraction): Fraction {
        // q = (S − b1)/b1 is zero exactly when S = b1.
        val q = (s - b1) / b1
        if (q.isZero) throw Reject("Знаменатель вышел нулём — такой прогрессии нет.", ProgressionField.SUM)
        w.step("Сумма двух членов: S_{2} = b_{1} + b_{1}q.",
            "q = (${num(s)} − ${par(b1)}) : ${par(b1)} = ${num(q)}")
        return q
    }

    // ── q из первого, последнего членов и суммы:  S(q−1) = b_n q − b_1
    private fun ratioFromFirstLastSum(b1: Fraction, bn: Fraction, s: Fraction): Fraction {
        // Rearranging gives q(S − b_n) = S − b1, so S = b_n would mean dividing by zero.
        if (s == bn) throw Reject(
            "Сумма равна n-му члену — знаменатель так не найти. Впишите номер или знаменатель.",
            ProgressionField.SUM)
        // For example b1 = 1, b_n = 8 and S = 15 give q = 14 / 7 = 2.
        val q = (s - b1) / (s - bn)
        if (q.isZero) throw Reject("Знаменатель вышел нулём — такой прогрессии нет.", ProgressionField.SUM)
        w.step("Знаменатель — из суммы: S_{n}(q − 1) = b_{1}(q^{n} − 1) = b_{n}q − b_{1}.",
            "${num(s)}(q − 1) = ${num(bn)}q − ${par(b1)}",
            "q = (${num(s)} − ${par(b1)}) : (${num(s)} − ${par(bn)}) = ${num(q)}")
        return q
    }

    // ── b1 из последнего члена, суммы и знаменателя ────────────
    private fun firstFromRatioLastSum(q: Fraction, bn: Fraction, s: Fraction): Fraction {
        if (q == Fraction.ONE) {
            w.step("При q = 1 все члены равны: b_{1} = b_{n}.", "b_{1} = ${num(bn)}")
            return bn
        }
        // For example q = 2, b_n = 8 and S = 15 give b1 = 16 − 15 = 1.
        val b1 = bn * q - s * (q - Fraction.ONE)
        if (b1.isZero) throw Reject("Первый член вышел нулём — такой прогрессии нет.", ProgressionField.SUM)
        w.step("Первый член — из суммы: S_{n}(q − 1) = b_{1}(q^{n} − 1) = b_{n}q − b_{1}.",
            "b_{1} = ${num(bn)} · ${par(q)} − ${num(s)} · (${num(q)} − 1) = ${num(b1)}")
        return b1
    }

    // ══════════════════════════════════════════════════════════
    //  номер n: по члену или по сумме; если его нет — ближайшие
    // ══════════════════════════════════════════════════════════

    private fun findN(c: Cand): Cand {
        // With q = ±1 the powers repeat, so an exponent search could not fix a single n. The last
        // term is preferred over the sum, and with neither, the candidate is returned without n.
        if (c.q == Fraction.ONE || c.q == -Fraction.ONE) return constantN(c)
        return when {
            g.last != null -> nFromMember(c, g.last!!)
            g.sum != null -> nFromSum(c, g.sum!!)
            else -> c
        }
    }

    /** q = ±1: номер находится только по сумме при q = 1. */
    private fun constantN(c: Cand): Cand {
        val s = g.sum
        if (c.q == Fraction.ONE && s != null) {
            // S = n·b1, for example S = 20 and b1 = 4 give n = 5. The result must be a whole
            // number from 1 to 10000.
            val n = s / c.b1
            w.step("При q = 1 все члены равны: S_{n} = n · b_{1}.",
                "n = ${num(s)} : ${par(c.b1)} = ${num(n)}")
            return if (n.isInteger && n.num in 1L..10000L) c.with(n.num)
            else throw Reject("Номер вышел ненатуральным: n = ${num(n)}. Проверьте числа.", ProgressionField.SUM)
        }
        // q = −1 always reaches the throw when a last term or sum is given, as does q = 1 with
        // only a last term.
        if (g.last == null && s == null) return c   // о члене/сумме не просили — всё сказано
        throw Reject("При q = ${num(c.q)} члены повторяются — номер по ним однозначно не найти. " +
            "Впишите номер n.", ProgressionField.N)
    }

    /** Номер n-го члена, равного bn. */
    private fun nFromMember(c: Cand, bn: Fraction): Cand {
        // r = q^(n−1). For example b1 = 2, q = 3 and b_n = 162 give r = 81, m = 4 and n = 5.
        val r = bn / c.b1
        w.step("Номер — из формулы n-го члена: b_{n} = b_{1} · q^{n − 1}.",
            "${num(bn)} = ${num(c.b1)} · ${base(c.q)}^{n − 1}", "${base(c.q)}^{n − 1} = ${num(bn)} : ${par(c.b1)} = ${num(r)}")
        val m = exponent(c.q, r)
        if (m != null && m + 1 <= 10000) {
            w.add("${base(c.q)}^{$m} = ${num(r)}, значит, n − 1 = $m, n = ${m + 1}")
            return c.with(m + 1)
        }
        w.add("Ни одна степень ${base(c.q)} не равна ${num(r)} — такого члена нет")
        val near = "Члена, равного ${num(bn)}, нет"
        c.near = "$near."
        // Nonnegative b1 and q make the terms monotone, so the value lies between two neighbours.
        // For example b1 = 2, q = 3 and b_n = 100 give b4 = 54 and b5 = 162. `nearLast` = 5 then
        // makes the table reach that pair.
        if (!c.q.negative && !c.b1.negative && !bn.negative) {    // при неотрицательных числах члены монотонны
            crossing(bn) { c.at(it) to c.at(it + 1) }?.let { k ->
                val pair = "b_{$k} = ${num(c.at(k))}, b_{${k + 1}} = ${num(c.at(k + 1))}"
                w.add(pair.replace(", ", ";   "))
                c.near = "$near: $pair"
                c.nearLast = k + 1
            }
        }
        return c
    }

    /** Номер, при котором сумма равна s. */
    private fun nFromSum(c: Cand, s: Fraction): Cand {
        // target = q^n. For example b1 = 1, q = 2 and S = 15 give 15 + 1 = 16 = 2⁴, so n = 4.
        val target = s * (c.q - Fraction.ONE) / c.b1 + Fraction.ONE
        w.step("Номер — из формулы суммы S_{n} = b_{1}(q^{n} − 1)/(q − 1).",
            "${num(s)} = ${num(c.b1)} · (${base(c.q)}^{n} − 1)/(${num(c.q)} − 1)",
            "${base(c.q)}^{n} = ${num(s)} · (${num(c.q)} − 1) : ${par(c.b1)} + 1 = ${num(target)}")
        val m = exponent(c.q, target)
        // n = 0 is excluded, although `exponent` can return 0 when the target is 1.
        if (m != null && m in 1L..10000L) {
            w.add("${base(c.q)}^{$m} = ${num(target)}, значит, n = $m")
            return c.with(m)
        }
        w.add("Ни одна степень ${base(c.q)} не равна ${num(target)} — такой суммы нет")
        val near = "Суммы, равной ${num(s)}, нет"
        c.near = "$near."
        if (!c.q.negative && !c.b1.negative && !s.negative) {
            crossing(s) { c.sum(it) to c.sum(it + 1) }?.let { k ->
                val pair = "S_{$k} = ${num(c.sum(k))}, S_{${k + 1}} = ${num(c.sum(k + 1))}"
                w.add(pair.replace(", ", ";   "))
                c.near = "$near: $pair"
                c.nearLast = k + 1
            }
        }
        return c
    }

    /** Номер k, для которого `target` лежит строго между значениями при k и k + 1. */
    private fun crossing(target: Fraction, values: (Long) -> Pair<Fraction, Fraction>): Long? = try {
        var k = 1L
        while (k < MAX_SEARCH) {
            val (a, b) = values(k)
            if ((a < target && target < b) || (a > target && target > b)) return k
            k++
        }
        null
    } catch (_: ArithmeticException) { null }   // переполнение — ответа нет

    /** Показатель m, при котором q^m = r; перебор до 200. */
    private fun exponent(q: Fraction, r: Fraction): Long? {
        // When |q| > 1 the powers grow in size, so the search stops once |cur| passes |r|.
        // Otherwise they shrink, and it stops once |cur| drops below. Signs are settled by the
        // exact comparison, for example q = 1/2 and r = 1/8 give m = 3.
        val grows = kotlin.math.abs(q.toDouble()) > 1
        var m = 0L
        var cur = Fraction.ONE
        try {
            while (m <= 200) {
                if (cur == r) return m
                val curAbs = kotlin.math.abs(cur.toDouble()); val rAbs = kotlin.math.abs(r.toDouble())
                if (if (grows) curAbs > rAbs else curAbs < rAbs) return null
                cur *= q; m++
            }
        } catch (_: ArithmeticException) { return null }   // степень без лимита запросто
        return null                                        // переполняет Long
    }

    // ── сверка условия с данными ───────────────────────────────
    private fun verify(c: Cand) {
        // Recomputes every given value from the candidate. Values used to build it agree by
        // construction, so only surplus input can differ.
        g.first?.let { if (it != c.b1) mismatch("первый член", c.b1, ProgressionField.FIRST) }
        g.step?.let { if (it != c.q) mismatchStep("знаменатель", c.q) }
        c.n?.let { n ->
            g.last?.let { if (it != c.at(n)) mismatch("n-й член", c.at(n), ProgressionField.LAST) }
            g.sum?.let { if (it != c.sum(n)) mismatchSum(c.sum(n)) }
        }
        g.index?.let { k -> g.member?.let { if (it != c.at(k)) mismatch("член номер $k", c.at(k), ProgressionField.MEMBER) } }
    }

    /** Степень q для записи: при показателе 1 — сам q в скобках. */
    private fun power(q: Fraction, e: Long) = if (e == 1L) par(q) else "${base(q)}^{$e}"

    // ═══════════════ РЕЗУЛЬТАТЫ · ТАБЛИЦА ═════════════════════════
    // ── что посчитано: n-й член, сумма, b_k ───────────────────
    private fun results(c: Cand) {
        // Values that were given are not written again. The n-th term is skipped for n = 1, where
        // it is b1.
        c.n?.takeIf { it > 1 && g.last == null }?.let { n ->
            w.step("n-й член: b_{n} = b_{1} · q^{n − 1}.",
                "b_{$n} = ${num(c.b1)} · ${power(c.q, n - 1)} = ${num(c.at(n))}")
        }
        c.n?.takeIf { g.sum == null }?.let { n ->
            if (c.q == Fraction.ONE) w.step("При q = 1 все члены равны: S_{n} = n · b_{1}.",
                "S_{$n} = $n · ${par(c.b1)} = ${num(c.sum(n))}")
            else w.step("Сумма первых n членов: S_{n} = b_{1}(q^{n} − 1)/(q − 1).",
                "S_{$n} = ${num(c.b1)} · (${base(c.q)}^{$n} − 1)/(${num(c.q)} − 1) = ${num(c.sum(n))}")
        }
        g.index?.takeIf { g.member == null && it > 1 }?.let { k ->
            w.step("Член номер $k — по той же формуле n-го члена.",
                "b_{$k} = ${num(c.b1)} · ${power(c.q, k - 1)} = ${num(c.at(k))}")
        }
    }

    private companion object {
        /**
         * Table length when neither `n` nor a neighbouring pair is known.
         */
        private const val DEFAULT_ROWS = 8L
        /**
         * Limit for `crossing`.
         */
        private const val MAX_SEARCH = 200L
        private fun checkNonZero(v: Fraction?, field: ProgressionField) {
            if (v != null && v.isZero) throw Reject("В геометрической прогрессии нет нулевых членов.", field)
        }
    }

    private fun table(c: Cand) {
        // Row count comes from `n`, otherwise from the end of the neighbouring pair found by
        // `nFromMember` or `nFromSum`, otherwise from the default.
        val last = c.n ?: c.nearLast ?: DEFAULT_ROWS
        w.table("Таблица: каждый член — предыдущий, умноженный на q = ${num(c.q)}, сумма — накопленная.",
            ProgressionSolver.tableRows(ProgressionSolver.tableIndices(last), c::at, c::sum))
    }

    /**
     * Все найденные числа для ответа. `q` пишут, лишь когда прогрессия одна:
     * при нескольких он уже стоит в метке.
     */
    private fun answerOf(c: Cand, multi: Boolean): List<String> {
        // Lists only values that were not given. `distinct` merges equal lines, such as `b_{5}`
        // produced both as the n-th term and as the asked index when both are 5.
        val out = buildList {
            if (g.first == null) add("b_{1} = ${num(c.b1)}")
            if (g.step == null && !multi) add("q = ${num(c.q)}")
            c.n?.let { if (c.nFound) add("n = $it") }
            c.n?.takeIf { g.last == null && it > 1 }?.let { n -> add("b_{$n} = ${num(c.at(n))}") }
            c.n?.takeIf { g.sum == null }?.let { n -> add("S_{$n} = ${num(c.sum(n))}") }
            g.index?.takeIf { g.member == null }?.let { k -> add("b_{$k} = ${num(c.at(k))}") }
            c.near?.let { add(it) }
        }.distinct()
        // In the several-candidate case each label comes from `ratio`, so it is never null.
        return if (multi) listOf("${c.label}: ${out.joinToString(", ").ifEmpty { "все числа сходятся" }}") else out
    }

    /**
     * A candidate progression. `at(k) = b1·q^(k−1)`, for example b1 = 2 and q = 3 give at(4) = 54
     * and sum(4) = 2·80/2 = 80. `with` copies b1, q and the label but not `near` or `nearLast`,
     * and marks `n` as found.
     */
    private class Cand(val b1: Fraction, val q: Fraction, val n: Long? = null, val label: String? = null) {
        var nFound: Boolean = false      // true — номер найден решателем, а не задан
        var near: String? = null
        var nearLast: Long? = null
        fun at(k: Long): Fraction = b1 * q.pow(k - 1)
        fun sum(k: Long): Fraction =
            if (q == Fraction.ONE) b1 * frac(k) else b1 * (q.pow(k) - Fraction.ONE) / (q - Fraction.ONE)
        fun with(n: Long) = Cand(b1, q, n, label).also { it.nFound = true }
    }
}
