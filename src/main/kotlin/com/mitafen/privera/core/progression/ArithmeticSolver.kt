/*
 * Solves an arithmetic progression from whichever of a₁, d, n, a_n, S_n and one indexed member are
 * given, and produces worked steps, a table and answer lines. core() first reduces the known
 * numbers to candidate (a₁, d) pairs. findN then derives n for candidates without it, from the
 * n-th term or from the sum; the sum can yield one candidate per natural root of a quadratic. Each
 * candidate is then verified by substitution, given its explicit formulas, tabulated and
 * summarised, all through one shared Writer. Impossible or underdetermined inputs end the solve by
 * throwing Reject with the field to blame.
 */
package com.mitafen.privera.core.progression

import com.mitafen.privera.core.credit.Num
import com.mitafen.privera.core.quadratic.Fraction

/** Арифметическая прогрессия: найти a₁, d, n, последний член или сумму.
 *
 *  Известные числа сводятся к ядру (a₁, d); затем n находится по
 *  последнему члену или сумме — если номер не натуральный, показываются
 *  соседние члены или суммы.
 *
 *  Каждый кандидат проверяется подстановкой в условие. */
internal class ArithmeticSolver(private val g: Given) {

    /**
     * Shared by every helper, so steps appear in call order; prefix is reassigned before a
     * candidate's own steps are written.
     */
    private val w = Writer()

    /** Номера, для которых n-й член уже выведен из суммы. */
    private val found = mutableSetOf<Long>()

    /**
     * With a₁ = 2, d = 3 and S = 40 but no n, core gives one candidate, nFromSum finds n = 5 and
     * the result is that candidate with n = 5; two natural roots would give two labelled
     * candidates.
     */
    fun solve(): ProgressionResult {
        // Номер из условия достаётся кандидатам без n; остальным n ищется
        // по последнему члену или сумме
        val cands = core()
            .map { c -> if (g.n != null && c.n == null) Cand(c.a1, c.d, g.n, c.label) else c }
            .let { list -> list.flatMap { if (it.n == null) findN(it) else listOf(it) } }

        // One answer block per candidate; multi is true only when findN or nFromStepLastSum
        // produced more than one candidate.
        val answer = ArrayList<String>()
        for (c in cands) {
            // Unlabelled candidates use an empty prefix, so a label from a previous candidate does
            // not carry over.
            w.prefix = c.label ?: ""
            verify(c)
            results(c)
            table(c)
            answer += answerOf(c, cands.size > 1)
        }
        // The answer is empty only when every value answerOf could report was already given; the
        // message then depends on whether the only candidate has a number n.
        if (answer.isEmpty()) {
            answer += if (cands.single().n != null || g.n != null) "Все числа сходятся."
                      else "Члены — в таблице. Впишите номер n — найдутся n-й член и сумма."
        }
        return w.done(answer)
    }

    // — ядро ————————————————————————————————————————————————

    private fun core(): List<Cand> {
        val n = g.n; val d = g.step; val ik = g.index; val iv = g.member
        val lv = g.last; val sv = g.sum
        // известные члены (номер, значение); член с k = 1 сразу даёт a₁
        val pts = buildList {
            if (ik != null && iv != null) add(Known(ik, iv))
            if (n != null && lv != null) add(Known(n, lv))
        }
        // A given member with index 1 stands in for a missing first term, e.g. index 1, value 5
        // gives a₁ = 5.
        val a1 = g.first ?: pts.firstOrNull { it.k == 1L }?.value
        // Points at index 1 and repeated indices are dropped because they carry no step; two
        // points at one index would divide by zero in twoMembers. The member point is added first,
        // so it is the one kept.
        val steps = pts.filter { it.k != 1L }.distinctBy { it.k }   // по разу на номер
        val sumN = sv.takeIf { n != null }   // сумма пригодна, только если известен её номер n

        // Branches are tried in order and the first match wins; data not used to build the core is
        // only checked later by verify.
        return when {
            // 1) a₁ и d, или одно из них и ещё один член
            a1 != null && d != null -> listOf(Cand(a1, d))
            a1 != null && steps.isNotEmpty() -> listOf(Cand(a1, stepFrom(a1, steps[0])))
            d != null && steps.isNotEmpty() -> listOf(Cand(firstFrom(d, steps[0]), d))

            // 2) a₁ или d и сумма
            a1 != null && sumN != null && n != null ->
                if (n == 1L) singleTerm() else listOf(Cand(a1, stepFrom(a1, Known(n, lastFromSum(a1, n, sumN)))))
            // Here d is given but a₁ is not, so a₁ comes from 2a₁ = 2S/n − d(n − 1).
            d != null && sumN != null && n != null -> listOf(Cand(firstFromSum(d, n, sumN), d))

            // 3) два члена или член и сумма
            steps.size >= 2 -> listOf(twoMembers(steps[0], steps[1]))
            // A member with a sum: memberAndSum solves the two linear equations, or rejects when
            // they coincide.
            steps.isNotEmpty() && sumN != null && n != null ->
                listOf(memberAndSum(steps[0], n, sumN))

            // 4) n неизвестно: a₁ или d, n-й член и сумма
            n == null && lv != null && sv != null && a1 != null -> listOf(nFromFirstLastSum(a1, lv, sv))
            // This branch can return several candidates, one per natural root of the quadratic in
            // n.
            n == null && lv != null && sv != null && d != null -> nFromStepLastSum(d, lv, sv)

            else -> notEnough(g, "Из этих чисел прогрессию не найти: нужен ещё первый член или разность.", "разность")
        }
    }

    /**
     * Declared Nothing so it can sit inside an expression or an if without a value.
     */
    private fun singleTerm(): Nothing = throw Reject(
        "При n = 1 сумма равна первому члену, и разность из неё не найти.",
        ProgressionField.N, true
    )

    // a_k = a₁ + d(k−1)
    private fun stepFrom(a1: Fraction, m: Known): Fraction {
        // Callers never pass index 1 here, because steps excludes it and n = 1 is rejected first,
        // so k is never zero. Example: a₁ = 2, a₅ = 14 gives k = 4 and d = 12 / 4 = 3.
        val k = m.k - 1
        val d = (m.value - a1) / frac(k)
        w.step("Разность — из формулы n-го члена: a_{n} = a_{1} + d(n − 1).",
            "a_{${m.k}} = a_{1} + ${times(k, "d")}",
            "${num(m.value)} = ${num(a1)} + ${times(k, "d")}",
            "d = ${difference(m.value, a1, k)} = ${num(d)}")
        return d
    }

    // a₁ = a_k − d(k−1)
    private fun firstFrom(d: Fraction, m: Known): Fraction {
        // Example: d = 3, a₅ = 14 gives k = 4 and a₁ = 14 − 12 = 2.
        val k = m.k - 1
        val a1 = m.value - d * frac(k)
        w.step("Первый член — из формулы n-го члена: a_{1} = a_{n} − d(n − 1).",
            "a_{1} = a_{${m.k}} − ${times(k, "d")} = ${num(m.value)} − " +
                (if (k == 1L) par(d) else "${Num.format(k, 0)} · ${par(d)}") + " = ${num(a1)}")
        return a1
    }

    // a_n = 2S_n/n − a₁
    private fun lastFromSum(a1: Fraction, n: Long, s: Fraction): Fraction {
        // Example: a₁ = 2, S = 40, n = 5 gives 80 / 5 − 2 = 14. Recording n in found stops
        // results() from writing a_n a second time.
        val an = s * frac(2) / frac(n) - a1
        found += n
        w.step("n-й член — из формулы суммы S_{n} = (a_{1} + a_{n})/2 · n.",
            "${num(s)} = (${num(a1)} + a_{$n})/2 · $n",
            "a_{$n} = 2 · ${num(s)} : $n − ${par(a1)} = ${num(an)}")
        return an
    }

    // 2a₁ = 2S_n/n − d(n−1)
    private fun firstFromSum(d: Fraction, n: Long, s: Fraction): Fraction {
        // Example: d = 3, n = 5, S = 40 gives 2a₁ = 16 − 12 = 4, so a₁ = 2.
        val twice = s * frac(2) / frac(n) - d * frac(n - 1)
        val a1 = twice / frac(2)
        w.step("Первый член — из формулы суммы S_{n} = (2a_{1} + d(n − 1))/2 · n.",
            "${num(s)} = (2a_{1} + ${par(d)} · ${n - 1})/2 · $n",
            "2a_{1} = 2 · ${num(s)} : $n − ${par(d)} · ${n - 1} = ${num(twice)}",
            "a_{1} = ${num(a1)}")
        return a1
    }

    // два члена: a_j − a_i = (j − i) d
    private fun twoMembers(x: Known, y: Known): Cand {
        // Ordering the points keeps step positive; distinctBy already guarantees it is not zero.
        // Example: a₃ = 7, a₇ = 19 gives step 4, d = 3, and firstFrom gives a₁ = 7 − 6 = 1.
        val (lo, hi) = if (x.k < y.k) (x to y) else (y to x)
        val step = hi.k - lo.k
        val d = (hi.value - lo.value) / frac(step)
        val times = "${Num.format(step, 0)} ${plural(step, "раз", "раза", "раз")}"
        if (step == 1L) {
            w.step("Известны два соседних члена: разность — это их разность.",
                "d = a_{${hi.k}} − a_{${lo.k}} = ${num(hi.value)} − ${par(lo.value)} = ${num(d)}")
        } else {
            w.step("Известны два члена: от a_{${lo.k}} до a_{${hi.k}} разность прибавлена $times.",
                "a_{${hi.k}} − a_{${lo.k}} = ${step}d",
                "${step}d = ${num(hi.value)} − ${par(lo.value)} = ${num(hi.value - lo.value)}",
                "d = ${num(d)}")
        }
        return Cand(firstFrom(d, lo), d)
    }

    // S_n и a_k: S = n·[2a₁ + d(n−1)]/2, a_k = a₁ + d(k−1)
    // d = [2S/n − 2a_k]/(n + 1 − 2k)
    // при n = 2k − 1 разность сокращается и не находится
    private fun memberAndSum(m: Known, n: Long, s: Fraction): Cand {
        // When the known member is the n-th term itself, the pair form of the sum gives a₁
        // directly. Example: S = 40, n = 5, a₅ = 14 gives 16 − 14 = 2.
        if (m.k == n) return run {
            val a1 = s * frac(2) / frac(n) - m.value
            w.step("Первый член — из формулы суммы S_{n} = (a_{1} + a_{n})/2 · n.",
                "${num(s)} = (a_{1} + ${par(m.value)})/2 · $n",
                "a_{1} = 2 · ${num(s)} : $n − ${par(m.value)} = ${num(a1)}")
            // The first step has already been written before n = 1 is rejected.
            if (n == 1L) singleTerm()   // из суммы = a₁ разность не найти
            Cand(a1, stepFrom(a1, m))
        }
        // From 2a₁ + (n − 1)d = x and a₁ + (k − 1)d = a_k, subtracting twice the second leaves (n
        // + 1 − 2k)d = x − 2a_k. Example: n = 5, S = 40, a₂ = 5 gives x = 16, denom = 2, rhs = 6,
        // d = 3, a₁ = 2.
        val x = s * frac(2) / frac(n)
        val denom = n + 1 - 2 * m.k
        // Zero exactly when k is the middle index of an odd n, e.g. n = 5, k = 3, because S₅ = 5a₃
        // then.
        if (denom == 0L) throw Reject(
            "Эти числа прогрессию не определяют: в двух уравнениях разность сокращается.",
            ProgressionField.SUM)
        val rhs = x - m.value * frac(2)
        val d = rhs / frac(denom)
        w.step("Сумма и известный член дают два уравнения на a_{1} и d.",
            "2a_{1} + ${times((n - 1), "d")} = 2 · ${num(s)} : $n = ${num(x)}",
            "a_{1} + ${times((m.k - 1), "d")} = ${num(m.value)}")
        w.step("Вычтем из первого уравнения удвоенное второе — останется d.",
            "${times(denom, "d")} = ${num(x)} − 2 · ${par(m.value)} = ${num(rhs)}",
            "d = ${num(d)}")
        return Cand(firstFrom(d, m), d)
    }

    // a_n − a₁ = (n − 1) d, S = n·(a₁ + a_n)/2
    // n = 2S/(a₁ + a_n)
    private fun nFromFirstLastSum(a1: Fraction, an: Fraction, s: Fraction): Cand {
        // Example: a₁ = 2, a_n = 14, S = 40 gives pair = 16 and n = 80 / 16 = 5; stepFrom then
        // gives d = 12 / 4 = 3.
        val pair = a1 + an
        if (pair.isZero) throw Reject(
            "Первый и n-й члены в сумме дают 0 — тогда и сумма 0 при любом n, номер не найти.",
            ProgressionField.SUM)
        val n = s * frac(2) / pair
        w.step("Номер — из формулы суммы S_{n} = (a_{1} + a_{n})/2 · n.",
            "${num(s)} = (${num(a1)} + ${par(an)})/2 · n",
            "n = 2 · ${num(s)} : ${par(pair)} = ${num(n)}")
        // n must be a whole number in 1..10 000; n = 1 is then rejected because it leaves d
        // undetermined.
        if (!n.isInteger || n.num !in 1..10_000) throw Reject("Номер вышел не натуральным: n = ${num(n)}. Проверьте числа.", ProgressionField.SUM)
        if (n.num == 1L) singleTerm()
        val d = stepFrom(a1, Known(n.num, an))
        // with marks the number as found, so answerOf reports n.
        return Cand(a1, d).with(n.num, label = null)
    }

    // a_n = a₁ + d(n − 1), S = n·[2a₁ + d(n − 1)]/2
    // d = 0: все числа равны, номер — S : a_n
    // иначе a₁ = a_n − d(n − 1); подставляем — выходит n² − n·[2a_n + d]/d + 2S/d = 0
    private fun nFromStepLastSum(d: Fraction, an: Fraction, s: Fraction): List<Cand> {
        // With d = 0 every term equals a_n, so n = S / a_n and the candidate's a₁ is a_n.
        if (d.isZero) {
            if (an.isZero) throw Reject("Все члены равны 0 — сумма 0 при любом n, номер не найти.", ProgressionField.SUM)
            val n = s / an
            w.step("Разность 0 — все члены равны, и S_{n} = n · a_{n}.", "n = ${num(s)} : ${par(an)} = ${num(n)}")
            if (!n.isInteger || n.num !in 1..10_000) throw Reject("Номер вышел не натуральным: n = ${num(n)}. Проверьте числа.", ProgressionField.SUM)
            return listOf(Cand(an, d).with(n.num, label = null))
        }
        w.step("Первый член неизвестен: a_{1} = a_{n} − d(n − 1). Подставим его в формулу суммы — выйдет уравнение на n.",
            "S_{n} = (2a_{n} − d(n − 1))/2 · n",
            "${num(s)} = (2 · ${par(an)} − ${par(d)}(n − 1))/2 · n")
        // Substituting a₁ = a_n − d(n − 1) into 2S = n(2a₁ + d(n − 1)) gives d·n² − (2a_n + d)·n +
        // 2S = 0. Example: d = 3, a_n = 14, S = 40 gives 3n² − 31n + 80 = 0, with roots 16/3 and
        // 5, so only n = 5 remains and a₁ = 2.
        val eq = NQuadratic(d, -(an * frac(2) + d), s * frac(2))
        val roots = showQuadratic(eq).natural
        if (roots.isEmpty()) throw Reject("Натурального n нет: прогрессии с такими числами не бывает.", ProgressionField.SUM)
        return roots.map { n ->
            w.prefix = if (roots.size > 1) "n = $n" else ""   // шаги каждого корня помечаются его n
            val a1 = an - d * frac(n - 1)
            w.step("Первый член: a_{1} = a_{n} − d(n − 1).",
                "a_{1} = ${num(an)} − ${par(d)} · ${n - 1} = ${num(a1)}")
            Cand(a1, d).with(n, label = if (roots.size > 1) "n = $n" else null)
        }.also { w.prefix = "" }
    }

    // — поиск n ——————————————————————————————————————————

    private fun findN(c: Cand): List<Cand> {
        val lv = g.last; val sv = g.sum
        // The n-th term takes priority; the sum is used for n only when no n-th term is given.
        return when {
            lv != null -> listOf(nFromMember(c, lv))
            sv != null -> nFromSum(c, sv)
            else -> listOf(c)   // номер искать не по чему
        }
    }

    // a_n = a₁ + d(n − 1); при d = 0 — или все члены равны (нет номера), или ни один
    private fun nFromMember(c: Cand, an: Fraction): Cand {
        // With d = 0 the term is either every member or none, so no single number can be chosen.
        if (c.d.isZero) {
            if (an == c.a1) throw Reject("Разность 0: все члены равны ${num(c.a1)}, и номер такого члена не найти.", ProgressionField.LAST)
            throw Reject("Разность 0: все члены равны ${num(c.a1)}, а не ${num(an)}.", ProgressionField.LAST)
        }
        // Example: a₁ = 2, d = 3, a_n = 14 gives gap 4 and n = 5; a_n = 15 gives n = 16/3, which
        // goes to nearMember.
        val gap = (an - c.a1) / c.d
        val n = gap + Fraction.ONE
        w.step("Номер — из формулы n-го члена: a_{n} = a_{1} + d(n − 1).",
            "${num(an)} = ${num(c.a1)} + ${par(c.d)}(n − 1)",
            "n − 1 = (${num(an)} − ${par(c.a1)}) : ${par(c.d)} = ${num(gap)}")
        return if (n.isInteger && n.num in 1..10_000) { w.add("n = ${num(n)}"); c.with(n.num, null) }
        else nearMember(c, n, an)
    }

    private fun nearMember(c: Cand, n: Fraction, an: Fraction): Cand {
        val what = "Члена, равного ${num(an)}, нет"
        // For n = 16/3 ≈ 5.33, lo = 5, so the neighbours a₅ = 14 and a₆ = 17 are shown and the
        // table runs to row 6.
        val lo = floorOf(n.toDouble())

        // A number at or beyond 10 000 gets no neighbour pair and no nearLast, so the table keeps
        // its default length.
        return if (n.num >= 1 && lo >= 1) {
            if (lo >= 10_000) {
                w.add("n = ${num(n)} — не натуральное: такого члена нет")
                c.also { it.near = "$what." }
            } else run {
                val pair = "a_{$lo} = ${num(c.at(lo))}, a_{${lo + 1}} = ${num(c.at(lo + 1))}"
                w.add("n = ${num(n)} — не натуральное: такого члена нет")
                // The same pair text is reused for the answer with a comma and for the step line
                // with a wider separator.
                w.add(pair.replace(", ", ";   "))
                c.also { it.near = "$what: $pair"; it.nearLast = lo + 1 }
            }
        } else {
            w.add("n = ${num(n)} — номер меньше 1: такого члена нет")
            c.also { it.near = "$what." }
        }
    }

    // S_n = n·[2a₁ + d(n − 1)]/2 = s
    private fun nFromSum(c: Cand, s: Fraction): List<Cand> {
        val what = "Суммы, равной ${num(s)}, нет"
        // A constant progression gives S_n = n·a₁, which is linear, so no quadratic is needed.
        if (c.d.isZero) {
            if (c.a1.isZero) throw Reject("Все члены равны 0 — сумма 0 при любом n, номер не найти.", ProgressionField.SUM)
            val n = s / c.a1
            w.step("Разность 0 — все члены равны, и S_{n} = n · a_{1}.", "n = ${num(s)} : ${par(c.a1)} = ${num(n)}")
            return if (n.isInteger && n.num in 1..10_000) listOf(c.with(n.num, null))
            else { nearSum(c, what, n.toDouble()); listOf(c) }
        }
        w.step("Номер — из формулы суммы S_{n} = (2a_{1} + d(n − 1))/2 · n: это квадратное уравнение на n.",
            "${num(s)} = (2 · ${par(c.a1)} + ${par(c.d)}(n − 1))/2 · n")
        // From 2S = n(2a₁ + d(n − 1)): d·n² + (2a₁ − d)·n − 2S = 0. Example: a₁ = 2, d = 3, S = 40
        // gives 3n² + n − 80 = 0, with roots 5 and −16/3, so n = 5.
        val roots = showQuadratic(NQuadratic(c.d, c.a1 * frac(2) - c.d, -(s * frac(2))))
        if (roots.natural.isNotEmpty()) return roots.natural.map { c.with(it, if (roots.natural.size > 1) "n = $it" else null) }
        // With no natural root, the smallest positive root picks the neighbouring sums. Example: S
        // = 45 gives a root near 5.31, so S₅ = 40 and S₆ = 57 are shown.
        val pos = roots.real.filter { it > 0 }.minOrNull()
        if (pos == null) { w.add("Положительного корня нет — такой суммы не бывает"); c.near = "$what." }
        else nearSum(c, what, pos)
        return listOf(c)
    }

    private fun nearSum(c: Cand, what: String, x: Double) {
        val lo = floorOf(x)
        // Outside 1..9 999 no neighbour pair is computed, only the bare message.
        if (lo < 1 || lo >= 10_000) { c.near = "$what."; return }
        val pair = "S_{$lo} = ${num(c.sum(lo))}, S_{${lo + 1}} = ${num(c.sum(lo + 1))}"
        w.add(pair.replace(", ", ";   "))
        c.near = "$what: $pair"
        c.nearLast = lo + 1   // таблица дойдёт до соседних сумм
    }

    // — общее квадратное: дискриминант и корни ——————————

    private class Roots(val natural: List<Long>, val real: List<Double>)

    /**
     * Writes the equation and its discriminant. With exact roots, only whole roots in 1..10 000
     * become numbers, sorted ascending so candidates come in increasing n. real keeps every root
     * as a Double for nearSum. Without exact roots, all are listed approximately and natural stays
     * empty.
     */
    private fun showQuadratic(eq: NQuadratic): Roots {
        w.add(eq.equation())
        w.add(eq.discriminantLine())
        if (eq.discriminant < 0) {
            w.add("D < 0 — корней нет")
            return Roots(emptyList(), emptyList())
        }
        w.add(eq.rootsLine())
        val exact = eq.exactRoots()
        if (exact != null) {
            w.add(if (exact.size == 1) "n = ${num(exact[0])}"
                  else "n_{1} = ${num(exact[0])};   n_{2} = ${num(exact[1])}")
            // номером может быть только натуральный корень
            val natural = exact.filter { it.isInteger && it.num in 1..10_000 }.map { it.num }
            // Collects every root that did not qualify, so each rejected root is named once.
            val other = exact.filter { r -> natural.none { it == r.num && r.isInteger } }
            if (other.isNotEmpty()) {
                val names = other.joinToString(" и ") { num(it) }
                w.add(if (other.size == 1) "$names — не натуральное, номером быть не может"
                      else                 "$names — не натуральные")
            }
            return Roots(natural.sorted(), exact.map(Fraction::toDouble))
        }
        val r = eq.approxRoots()
        w.add(r.joinToString(";   ") { "n ≈ ${approxText(it)}" } + " — не натуральные")
        return Roots(emptyList(), r)
    }

    // — проверка условия подстановкой ——————————————————

    private fun verify(c: Cand) {
        // Every given value is compared with the candidate; the n-th term and sum can be checked
        // only once n is known.
        g.first?.let { if (it != c.a1) mismatch("первый член", c.a1, ProgressionField.FIRST) }
        g.step?.let { if (it != c.d) mismatchStep("разность", c.d) }
        c.n?.let { n ->
            g.last?.let { if (it != c.at(n)) mismatch("n-й член", c.at(n), ProgressionField.LAST) }
            g.sum?.let  { if (it != c.sum(n)) mismatchSum(c.sum(n)) }
        }
        val ik = g.index; val iv = g.member
        if (ik != null && iv != null && iv != c.at(ik)) mismatch("член номер $ik", c.at(ik), ProgressionField.MEMBER)
    }

    // — явные формулы для искомых величин ————————

    private fun results(c: Cand) {
        // a_n is written only when it was not given, n > 1 (a₁ is already shown), and lastFromSum
        // has not already derived it.
        c.n?.takeIf { g.last == null && it > 1L && it !in found }?.let { n ->
            w.step("n-й член: a_{n} = a_{1} + d(n − 1).",
                "a_{$n} = ${num(c.a1)} + ${par(c.d)} · ${n - 1} = ${num(c.at(n))}")
        }
        c.n?.takeIf { g.sum == null }?.let { n ->
            w.step("Сумма первых n членов: S_{n} = (a_{1} + a_{n})/2 · n.",
                "S_{$n} = (${num(c.a1)} + ${par(c.at(n))})/2 · $n = ${num(c.sum(n))}")
        }
        // The indexed member is computed only when its value was missing; index 1 is skipped
        // because a₁ is already shown.
        g.index?.takeIf { g.member == null && it > 1L }?.let { k ->
            w.step("Член номер $k — по той же формуле n-го члена.",
                "a_{$k} = ${num(c.a1)} + ${par(c.d)} · ${k - 1} = ${num(c.at(k))}")
        }
    }

    // — таблица ———

    private fun table(c: Cand) {
        // последняя строка: найденный номер, номер после ближайшего члена или суммы, иначе DEFAULT_ROWS
        val last = c.n ?: c.nearLast ?: DEFAULT_ROWS
        val rule = if (c.d.isZero) "все члены равны"
            else "каждый член — предыдущий плюс d = ${num(c.d)}"
        // Rows are produced from the candidate's own term and sum functions, up to last.
        w.table(
            "Таблица: $rule, сумма — накопленная.",
            ProgressionSolver.tableRows(ProgressionSolver.tableIndices(last), c::at, c::sum)
        )
    }

    // — ответ ——————————————————————————————————————————————

    private fun answerOf(c: Cand, multi: Boolean): List<String> {
        // Only values the user did not give are listed; n is omitted when there are several
        // candidates, because each label already carries it.
        val out = buildList {
            if (g.first == null) add("a_{1} = ${num(c.a1)}")
            if (g.step == null)  add("d = ${num(c.d)}")
            val n = c.n
            if (c.nFound && n != null && !multi) add("n = $n")
            if (n != null && g.last == null && n > 1L)  add("a_{$n} = ${num(c.at(n))}")
            if (n != null && g.sum  == null)            add("S_{$n} = ${num(c.sum(n))}")
            val ik = g.index; if (ik != null && g.member == null) add("a_{$ik} = ${num(c.at(ik))}")
            c.near?.let { add(it) }
        }
        // Removes duplicates, e.g. when the given index equals n, both a_k and a_n become the same
        // "a_{5} = 14" line.
        val distinct = out.distinct()
        return when {
            distinct.isEmpty() -> emptyList()
            multi              -> listOf("${c.label}: ${distinct.joinToString(", ")}")
            else               -> distinct
        }
    }

    /**
     * a₁ and d are fixed; near and nearLast are filled in by nearMember or nearSum when no valid n
     * exists.
     */
    private class Cand(
        val a1: Fraction, val d: Fraction,
        val n: Long? = null, val label: String? = null,
    ) {
        var nFound = false
        var near: String? = null
        var nearLast: Long? = null   // последняя строка таблицы, когда номер не найден

        /**
         * Example: a₁ = 2, d = 3 gives at(5) = 14 and sum(5) = (2 + 14)·5 / 2 = 40.
         */
        fun at(k: Long) = a1 + d * frac(k - 1)
        fun sum(k: Long) = (a1 + at(k)) * frac(k) / frac(2)

        /**
         * Builds a new object, so near and nearLast start empty on the copy.
         */
        fun with(n: Long, label: String?) = Cand(a1, d, n, label).also { it.nFound = true }
    }

    /**
     * Used by table() when a candidate has neither n nor nearLast.
     */
    private companion object {
        /** Последняя строка таблицы, когда номер не известен. */
        const val DEFAULT_ROWS = 8L
    }
}

/**
 * Renders (a − b) divided by by, leaving out the division when by is 1.
 */
fun difference(a: Fraction, b: Fraction, by: Long): String =
    if (by == 1L) "${num(a)} − ${par(b)}"
    else "(${num(a)} − ${par(b)}) : ${Num.format(by, 0)}"

/** Буква с коэффициентом: 1 → "t", −1 → "−t", иначе "<k>t". */
fun times(k: Long, letter: String): String = when (k) {
    1L -> letter
    -1L -> "−$letter"
    else -> "${Num.format(k, 0)}$letter"
}
