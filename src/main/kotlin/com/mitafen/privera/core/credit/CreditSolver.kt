/*
 * Validates the text fields of a credit or deposit problem and solves it in one of four modes,
 * producing formula lines, a debt or balance table, explanation steps and a short answer. solve
 * dispatches on the mode, and each mode reads its fields through amount, rate, term, payment or
 * numberList, which all go through parse. Bad input is signalled by throwing Reject, which solve
 * turns into a Problem result. Each mode tags every FormulaLine with a step number, fills table
 * rows through a fresh Cells that records whether any cell was rounded, and then groups lines into
 * blocks by filtering on step. Formula text carries ^{…} and _{…} markup that pieces splits into
 * plain, superscript and subscript parts.
 */
package com.mitafen.privera.core.credit

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/**
 * Решение задач о кредитах и вкладах с пошаговой записью: формулы, таблица
 * и ответ. Счёт ведётся на дробях, округление — только при показе.
 */
object CreditSolver {

    /**
     * Bounds both the term field and the number of entries in a debt list for the table mode.
     */
    const val MAX_TERM = 60
    /**
     * Caps the rows built by equalByPayment, so a payment only slightly above the interest still
     * ends in a Reject instead of a very long table.
     */
    private const val MAX_STEPS = 120

    /**
     * Every validation failure inside the four modes is thrown as Reject and caught here, so
     * callers get either Done or Problem and never the exception.
     */
    fun solve(mode: CreditMode, input: CreditInput): CreditResult = try {
        when (mode) {
            CreditMode.EQUAL -> equal(input)
            CreditMode.UNIFORM -> uniform(input)
            CreditMode.TABLE -> table(input)
            CreditMode.DEPOSIT -> deposit(input)
        }
    } catch (problem: Reject) {
        problem.problem
    }

    // ----- Равные платежи -----

    /** S_i = k·S_{i−1} − A_i, S_0 = S, k = 1 + r/100. */
    private fun equal(input: CreditInput): CreditResult {
        val amount = amount(input.amount, "Впишите сумму кредита.")
        val rate = rate(input.rate)
        val words = Words.of(input.period)
        // For a rate of 10 this gives k = 1.1, kept as an exact fraction.
        val k = Num.ONE + rate / HUNDRED
        val lines = mutableListOf<FormulaLine>()
        lines += kLine(rate, k, step = 1)
        return when (input.known) {
            EqualKnown.TERM -> equalByTerm(amount, rate, k, term(input.term, words), words, lines)
            EqualKnown.PAYMENT -> equalByPayment(amount, k, payment(input.payment), words, lines)
        }
    }

    /** Срок задан: x = S·kⁿ/(k^{n−1}+…+k+1), S_i = k·S_{i−1} − x. */
    private fun equalByTerm(
        amount: Num, rate: Num, k: Num, n: Int, words: Words, lines: MutableList<FormulaLine>,
    ): CreditResult {
        // sigma is 1 + k + … + k^{n−1}. Example: S = 100, r = 10, n = 2 gives k = 1.1, kn = 1.21,
        // sigma = 2.1 and x ≈ 57.62.
        val kn = k.pow(n)
        var sigma = Num.ZERO
        for (i in 0 until n) sigma += k.pow(i)
        val x = amount * kn / sigma
        // For n = 1 the geometric sum is just 1, so a shorter form is shown and geometricSum is
        // only called for n ≥ 2.
        if (n == 1) {
            lines += line(2, "S·k = x")
            lines += line(2, "x = ${amount.text()} · ${k.text(8)} = ${x.text()}")
        } else {
            lines += line(2, "S·k^{$n} = x·(${geometricSum(n)})")
            lines += line(2, "k^{$n} = ${kn.text(8)};   ${geometricSum(n)} = ${sigma.text(8)}")
            lines += line(2, "x = ${amount.text()} · ${kn.text(8)} : ${sigma.text(8)} = ${x.text()}")
        }
        val rows = mutableListOf<List<String>>()
        val cells = Cells()
        var debt = amount
        // With the example above, the rows run 100 → 110 → 52.38 and then 52.38 → 57.62 → 0, so
        // the final residue is zero under exact fractions.
        for (year in 1..n) {
            val grown = debt * k
            val residue = grown - x
            rows += listOf(year.toString(), cells(debt), cells(grown), cells(x), cells(residue))
            debt = residue
        }
        val paid = x * Num.of(n)
        val over = paid - amount
        lines += line(4, "всего: $n · ${x.text()} = ${paid.text()}")
        lines += line(4, "переплата: ${paid.text()} − ${amount.text()} = ${over.text()}")
        // The last grown debt equals x, so the debt before it is x/k. For n = 1 this would just be
        // the loan itself, so the line is skipped.
        if (n >= 2) {
            lines += line(4, "долг после предпоследнего платежа: x : k = ${(x / k).text()}")
        }
        // Steps 1–2 form the opening formulas, the table is step 3 and the totals are step 4,
        // matching the four strings in steps.
        val blocks = listOf(
            CreditBlock.Formula(lines.filter { it.step <= 2 }),
            debtTable(words, rows, step = 3, rounded = cells.rounded),
            CreditBlock.Formula(lines.filter { it.step == 4 }),
        )
        val steps = listOf(
            "Каждый ${words.one} долг умножается на ${KR}.",
            "Платежи равны, и через ${words.count(n)} долг обнуляется: S·kⁿ равно x, умноженному на сумму степеней k.",
            "Таблица по ${words.dative}: начисляем проценты и вычитаем платёж — после последнего долг 0.",
            "Всего выплачено n·x, переплата — это n·x − S.",
        )
        return done(blocks, steps, listOf(
            "Платёж: ${x.text()}", "Всего выплачено: ${paid.text()}", "Переплата: ${over.text()}",
        ))
    }

    /** Платёж задан: S_i = kS_{i−1} − x, покуда долг не станет не больше x. */
    private fun equalByPayment(
        amount: Num, k: Num, x: Num, words: Words, lines: MutableList<FormulaLine>,
    ): CreditResult {
        // If the payment does not exceed this first interest, then debt·k − x ≥ debt and the debt
        // never shrinks.
        val first = amount * (k - Num.ONE)
        lines += line(2, "проценты за первый ${words.one}: S·(k − 1) = ${amount.text()} · ${(k - Num.ONE).text(8)} = ${first.text()}")
        if (x.compare(first) <= 0) {
            throw Reject(
                "Платёж не больше процентов за первый ${words.one} (${first.text()}): долг не уменьшается, и кредит не погасить.",
                field = CreditField.PAYMENT,
            )
        }
        lines += line(2, "платёж ${x.text()} больше — долг уменьшается")
        val rows = mutableListOf<List<String>>()
        val cells = Cells()
        val payments = mutableListOf<Num>()
        var debt = amount
        var last: Num
        var residue: Num
        // Example: S = 100, k = 1.1, x = 60. The debt grows to 110, 60 is paid and 50 is left; it
        // then grows to 55 ≤ 60, 55 is paid and 0 is left. That gives n = 2, a total of 115 and an
        // overpayment of 15.
        do {
            // Checked before a row is added, so the table never exceeds MAX_STEPS rows.
            if (rows.size == MAX_STEPS) {
                throw Reject(
                    "Кредит не погашается и за $MAX_STEPS ${words.many} — проверьте числа.",
                    field = CreditField.PAYMENT,
                )
            }
            val grown = debt * k
            // The final payment takes the whole grown debt, which makes the residue exactly zero
            // and ends the loop. Every earlier residue is positive.
            last = if (grown.compare(x) <= 0) grown else x
            residue = grown - last
            rows += listOf(
                (rows.size + 1).toString(), cells(debt), cells(grown), cells(last), cells(residue),
            )
            payments += last
            debt = residue
        } while (!residue.isZero())
        val n = rows.size
        val total = payments.fold(Num.ZERO) { sum, part -> sum + part }
        val over = total - amount
        lines += line(4, "последний, $n-й платёж — весь начисленный долг: ${last.text()}")
        // Every payment except the last equals x, which is why the total is shown as (n − 1)·x +
        // last.
        val sum = if (n == 1) last.text() else "${n - 1} · ${x.text()} + ${last.text()}"
        lines += line(4, "всего: $sum = ${total.text()}")
        lines += line(4, "переплата: ${total.text()} − ${amount.text()} = ${over.text()}")
        val blocks = listOf(
            CreditBlock.Formula(lines.filter { it.step <= 2 }),
            debtTable(words, rows, step = 3, rounded = cells.rounded),
            CreditBlock.Formula(lines.filter { it.step == 4 }),
        )
        val steps = listOf(
            "Каждый ${words.one} долг умножается на ${KR}.",
            "Платёж должен быть больше процентов, иначе долг не уменьшается.",
            "Срока нет — считаем долг ${words.byOne}: кредит кончается, когда начисленный долг станет не больше платежа.",
            "Последний платёж равен этому долгу; переплата — всё выплаченное минус S.",
        )
        return done(blocks, steps, listOf(
            "Срок: ${words.count(n)}", "Последний платёж: ${last.text()}",
            "Всего выплачено: ${total.text()}", "Переплата: ${over.text()}",
        ))
    }

    /**
     * Display text only. Callers pass n ≥ 2, and for n above 4 the middle terms are elided.
     */
    private fun geometricSum(n: Int): String = when (n) {
        2 -> "k + 1"
        3 -> "k^{2} + k + 1"
        4 -> "k^{3} + k^{2} + k + 1"
        else -> "k^{${n - 1}} + … + k + 1"
    }

    // ----- равномерно уменьшающиеся платежи -----

    private fun uniform(input: CreditInput): CreditResult {
        val amount = amount(input.amount, "Впишите сумму кредита.")
        val rate = rate(input.rate)
        val words = Words.of(input.period)
        val n = term(input.term, words)
        // The share of principal repaid each period. It stays an exact fraction even when S is not
        // divisible by n.
        val part = amount / Num.of(n)
        val share = rate / HUNDRED
        val shareText = share.text(8)
        val lines = mutableListOf<FormulaLine>()
        lines += line(1, "S : n = ${amount.text()} : $n = ${part.text()}")
        lines += line(1, "платёж = ${part.text()} + $shareText · долг")
        val rows = mutableListOf<List<String>>()
        val cells = Cells()
        val payments = mutableListOf<Num>()
        // Example: S = 120, r = 10, n = 3 gives part = 40, debts 120, 80, 40, interest 12, 8, 4
        // and payments 52, 48, 44.
        for (i in 1..n) {
            val debt = amount - part * Num.of(i - 1)
            val interest = share * debt
            val payment = part + interest
            payments += payment
            rows += listOf(i.toString(), cells(debt), cells(interest), cells(payment))
        }
        // The interest terms are share·part·(n + … + 1), which sum to share·S·(n + 1)/2. In the
        // example, 0.1·120·4/2 = 24 = 12 + 8 + 4.
        val over = share * amount * Num.of(n + 1) / Num.of(2)
        val paid = amount + over
        lines += line(3, "переплата = r/100 · S · (n + 1)/2 = $shareText · ${amount.text()} · ${n + 1} : 2 = ${over.text()}")
        lines += line(3, "всего: ${amount.text()} + ${over.text()} = ${paid.text()}")
        // The debt drops by part each period, so neighbouring payments differ by share·part. In
        // the example that is 4, and first − last = 2·4 = 8.
        val step = share * part
        if (n >= 2) {
            lines += line(4, "разность соседних платежей: $shareText · ${part.text()} = ${step.text()}")
            lines += line(4, "первый − последний = ${n - 1} · ${step.text()} = ${(step * Num.of(n - 1)).text()}")
        }
        val rules = mutableListOf(
            "Долг уменьшается равномерно — каждый ${words.one} на одну и ту же часть S/n.",
            "Платёж — эта часть плюс проценты на текущий долг, поэтому платежи убывают.",
            "Проценты образуют арифметическую прогрессию, их сумма — переплата.",
        )
        if (n >= 2) rules += "Каждый следующий платёж меньше предыдущего на проценты с доли S/n."
        // rules has three or four entries. The formulas are step 1, the table is step 2, and the
        // remaining lines are step 3 or 4.
        val blocks = listOf(
            CreditBlock.Formula(lines.filter { it.step == 1 }),
            CreditBlock.Table(listOf(words.header, "Долг", "Проценты", "Платёж"), rows, step = 2, rounded = cells.rounded),
            CreditBlock.Formula(lines.filter { it.step >= 3 }),
        )
        return done(blocks, rules, listOf(
            "Первый платёж: ${payments.first().text()}", "Последний платёж: ${payments.last().text()}",
            "Всего выплачено: ${paid.text()}", "Переплата: ${over.text()}",
        ))
    }

    // ----- платежи по заданной таблице долга -----

    private fun table(input: CreditInput): CreditResult {
        val amount = amount(input.amount, "Впишите сумму кредита.")
        val rate = rate(input.rate)
        val words = Words.of(input.period)
        // Each entry is the debt after a payment, as a percentage of the loan. parse rejects
        // negative entries because negative = false.
        val parts = numberList(input.list, CreditField.LIST, negative = false)
            ?: throw Reject(
                "Впишите долг после каждого платежа в процентах от кредита: 60; 20; 0.",
                field = CreditField.LIST,
                incomplete = true,
            )
        if (parts.size > MAX_TERM) throw Reject("Не больше $MAX_TERM платежей.", field = CreditField.LIST)
        if (parts.any { it.compare(HUNDRED) > 0 }) {
            throw Reject("Долг — от 0 до 100 % кредита.", field = CreditField.LIST)
        }
        if (!parts.last().isZero()) {
            throw Reject("Последнее число — 0: к концу срока кредит погашен.", field = CreditField.LIST)
        }
        val k = Num.ONE + rate / HUNDRED
        val n = parts.size
        // debts[0] is the loan and debts[i] is the debt after the i-th payment, so the list has n
        // + 1 entries.
        val debts = mutableListOf(amount)
        for (part in parts) debts += amount * part / HUNDRED
        val lines = mutableListOf<FormulaLine>()
        // Non-breaking spaces keep each "S_i = value" pair together when the line wraps.
        lines += line(1, (0..n).joinToString(";  ") { "S_{$it}\u00A0=\u00A0${debts[it].text()}" })
        lines += kLine(rate, k, step = 2)
        lines += line(2, "x_{i} = k·S_{i−1} − S_{i}")
        val rows = mutableListOf<List<String>>()
        val cells = Cells()
        val payments = mutableListOf<Num>()
        // Example: S = 1000, r = 10, list 60; 20; 0 gives debts 1000, 600, 200, 0. The payments
        // are 1100 − 600 = 500, 660 − 200 = 460 and 220 − 0 = 220.
        for (year in 1..n) {
            val grown = debts[year - 1] * k
            val payment = grown - debts[year]
            // A debt larger than the previous debt after interest would need a negative payment,
            // which this mode refuses.
            if (payment.negative) {
                throw Reject(
                    "После $year-го платежа долг больше начисленного: платёж вышел бы отрицательным.",
                    field = CreditField.LIST,
                )
            }
            payments += payment
            rows += listOf(year.toString(), cells(debts[year - 1]), cells(grown), cells(payment), cells(debts[year]))
        }
        // Each payment repays the drop in debt plus interest on the previous debt, so the payments
        // sum to S + (k − 1)·(S_0 + … + S_{n−1}). In the example sigma = 1800, the overpayment is
        // 180, and 1180 = 500 + 460 + 220.
        var sigma = Num.ZERO
        for (i in 0 until n) sigma += debts[i]
        val over = (k - Num.ONE) * sigma
        val paid = amount + over
        // Index of the largest payment by Num.compare; it is shown 1-based.
        val biggest = payments.indices.maxWith { a, b -> payments[a].compare(payments[b]) }
        lines += line(3, "S_{0} + … + S_{${n - 1}} = ${sigma.text()}")
        lines += line(3, "x_{1} + … + x_{$n} = S + (k − 1)(S_{0} + … + S_{${n - 1}}) = ${amount.text()} + ${(k - Num.ONE).text(8)} · ${sigma.text()} = ${paid.text()}")
        lines += line(3, "переплата: ${over.text()}")
        lines += line(3, "наибольший платёж — ${biggest + 1}-й: ${payments[biggest].text()}")
        val blocks = listOf(
            CreditBlock.Formula(lines.filter { it.step <= 2 }),
            debtTable(words, rows, step = 2, rounded = cells.rounded),
            CreditBlock.Formula(lines.filter { it.step == 3 }),
        )
        val steps = listOf(
            "Долг после каждого платежа задан: переводим проценты от кредита в суммы.",
            "Каждый ${words.one} долг умножается на k; платёж — начисленный долг минус то, что должно остаться.",
            "Сумма платежей — кредит плюс проценты на каждый остаток.",
        )
        return done(blocks, steps, listOf(
            "Наибольший платёж: ${biggest + 1}-й, ${payments[biggest].text()}",
            "Всего выплачено: ${paid.text()}", "Переплата: ${over.text()}",
        ))
    }

    // ----- ежегодные добавки во вклад -----

    private fun deposit(input: CreditInput): CreditResult {
        val amount = amount(input.amount, "Впишите сумму вклада.")
        // Deposits are always counted in years, whatever period the input holds.
        val words = Words.of(CreditPeriod.YEAR)
        // The rate field holds either one rate or one rate per year.
        val ratesPercent = numberList(input.rate, CreditField.RATE, negative = false)
            ?: throw Reject(
                "Впишите ставку в процентах — одну или по годам через «;».",
                field = CreditField.RATE,
                incomplete = true,
            )
        // Every rate is checked before the term is read, so rate errors are reported first.
        ratesPercent.forEach { checkRate(it) }
        val n = term(input.term, words)
        if (ratesPercent.size != 1 && ratesPercent.size != n) {
            throw Reject("Ставок — одна на все годы или по одной на каждый: $n через «;».", field = CreditField.RATE)
        }
        // Additions are optional and may be negative, meaning a withdrawal. A blank field yields
        // an empty list.
        val additions = numberList(input.list, CreditField.LIST, negative = true).orEmpty()
        // Year 1 never takes an addition, so the list covers years 2 … n and needs exactly n − 1
        // entries.
        if (additions.isNotEmpty() && additions.size != n - 1) {
            throw Reject(
                if (n == 1) "За один год пополнять вклад некогда: оставьте поле пустым."
                else "Пополнения — в начале 2-го … $n-го года: ${n - 1} ${plural(n - 1, "число", "числа", "чисел")} через «;», пропуск — 0.",
                field = CreditField.LIST,
            )
        }
        val ks = ratesPercent.map { Num.ONE + it / HUNDRED }
        val lines = mutableListOf<FormulaLine>()
        if (ks.size == 1) {
            lines += kLine(ratesPercent[0], ks[0], step = 1)
        } else {
            lines += line(1, ks.indices.joinToString(";  ") { "k_{${it + 1}} = ${ks[it].text(8)}" })
        }
        val rows = mutableListOf<List<String>>()
        val cells = Cells()
        var sum = amount
        var interestTotal = Num.ZERO
        // Example: S = 1000, r = 10, n = 2, A_2 = 100. Year 1 goes from 1000 to 1100. Year 2 opens
        // at 1200, earns 120 and closes at 1320.
        for (year in 1..n) {
            val addition = additionFor(additions, year)
            val opening = sum + addition
            // Only reachable through a negative addition, that is, a withdrawal larger than the
            // balance.
            if (opening.negative) {
                throw Reject("В начале $year-го года снимают больше, чем лежит на вкладе.", field = CreditField.LIST)
            }
            // Interest is charged on the opening balance at that year's multiplier.
            val interest = opening * (rateFor(ks, year) - Num.ONE)
            val closing = opening + interest
            interestTotal += interest
            rows += listOf(
                year.toString(), if (year == 1) "—" else cells.signed(addition),
                cells(opening), cells(interest), cells(closing),
            )
            sum = closing
        }
        val rules = mutableListOf<String>()
        rules += if (ks.size == 1) "Каждый год вклад умножается на ${KR}."
            else "У каждого года свой множитель ${KR}."
        rules += "Пополнение прибавляют в начале года, проценты начисляют в конце — на сумму начала года."
        // With several rates, separately prints only S·k_1·…·k_n. That equals the result only when
        // there are no nonzero additions, hence the condition below.
        val single = ks.size == 1
        val withAdditions = additions.any { !it.isZero() }
        // Запись по отдельным суммам — при одной ставке или без пополнений.
        if (single || !withAdditions) {
            rules += if (withAdditions)
                "Каждую сумму удобно считать отдельно: сколько лет она лежит, столько раз умножается на k."
            else "Проценты начисляются на выросшую сумму, поэтому множители перемножаются."
            lines += line(3, separately(amount, ks, additions, n, sum))
        }
        // The step equals the number of rules (2 or 3), so this line falls under the last rule and
        // into the closing block.
        lines += line(rules.size, "проценты за всё время: ${interestTotal.text()}")
        val blocks = listOf(
            CreditBlock.Formula(lines.filter { it.step == 1 }),
            CreditBlock.Table(listOf("Год", "Пополнение", "В начале", "Проценты", "В конце"), rows, step = 2, rounded = cells.rounded),
            CreditBlock.Formula(lines.filter { it.step >= 2 }),
        )
        return done(blocks, rules, listOf(
            "В конце ${n}-го года: ${sum.text()}", "Начислено процентов: ${interestTotal.text()}",
        ))
    }

    /**
     * Каждая сумма отдельно: S·k^{n} и пополнения, каждое со своей степенью k.
     * При разных ставках — произведение множителей k_{1}·…·k_{n}.
     */
    private fun separately(s: Num, ks: List<Num>, additions: List<Num>, n: Int, result: Num): String {
        // The caller reaches this branch only without nonzero additions, so the product of
        // multipliers on S gives the result.
        if (ks.size > 1) {
            val symbols = (1..n).joinToString("·") { "k_{$it}" }
            val values = ks.joinToString(" · ") { it.text(8) }
            return "S·$symbols = ${s.text()} · $values = ${result.text()}"
        }
        val k = ks[0]
        // An addition made at the start of a given year stays through the end of year n, so it is
        // multiplied n − year + 1 times. With n = 2 and A_2 = 100: 1210 + 110 = 1320.
        val terms = mutableListOf("S·${power(n)}")
        val values = mutableListOf(s * k.pow(n))
        additions.forEachIndexed { index, addition ->
            if (addition.isZero()) return@forEachIndexed
            val year = index + 2
            val exponent = n - year + 1
            terms += "A_{$year}·${power(exponent)}"
            values += addition * k.pow(exponent)
        }
        // Одно слагаемое складывать не с чем.
        if (values.size == 1) {
            return "S·${power(n)} = ${s.text()} · ${k.pow(n).text(8)} = ${result.text()}"
        }
        // Negative terms, which are withdrawals, are written as "− |value|" rather than "+
        // −value".
        val total = values.mapIndexed { index, value ->
            if (index > 0 && value.negative) "− ${(Num.ZERO - value).text()}"
            else (if (index > 0) "+ " else "") + value.text()
        }.joinToString(" ")
        return terms.joinToString(" + ") + " = $total = ${result.text()}"
    }

    // ----- сборка -----

    private fun kLine(rate: Num, k: Num, step: Int) =
        line(step, "k = 1 + ${rate.text(3)}/100 = ${k.text(8)}")

    /**
     * The debt table shared by the equal-payment and table modes.
     */
    private fun debtTable(words: Words, rows: List<List<String>>, step: Int, rounded: Boolean) =
        CreditBlock.Table(
            headers = listOf(words.header, "Долг", "Долг · k", "Платёж", "Остаток"),
            rows = rows, step = step, rounded = rounded,
        )

    private fun done(blocks: List<CreditBlock>, steps: List<String>, answer: List<String>) =
        CreditResult.Done(CreditLayout(blocks, steps, answer))

    // ----- поля ввода -----

    private fun amount(text: String, empty: String): Num {
        // A blank field is reported with incomplete = true, which separates unfinished input from
        // wrong input.
        if (text.isBlank()) throw Reject(empty, field = CreditField.AMOUNT, incomplete = true)
        val sum = parse(text, CreditField.AMOUNT, negative = false)
        // parse already rejects negatives, so this leaves only positive sums.
        if (sum.isZero()) throw Reject("Сумма должна быть больше нуля.", field = CreditField.AMOUNT)
        return sum
    }

    private fun rate(text: String): Num {
        if (text.isBlank()) {
            throw Reject("Впишите ставку в процентах.", field = CreditField.RATE, incomplete = true)
        }
        val value = parse(text, CreditField.RATE, negative = false)
        checkRate(value)
        return value
    }

    /**
     * Accepts 0 < r ≤ 100. It checks both the single rate and each per-year deposit rate.
     */
    private fun checkRate(value: Num) {
        if (value.isZero() || value.compare(HUNDRED) > 0) {
            throw Reject("Ставка — больше 0 и не больше 100 %.", field = CreditField.RATE)
        }
    }

    private fun payment(text: String): Num {
        if (text.isBlank()) {
            throw Reject("Впишите платёж.", field = CreditField.PAYMENT, incomplete = true)
        }
        val value = parse(text, CreditField.PAYMENT, negative = false)
        if (value.isZero()) throw Reject("Платёж должен быть больше нуля.", field = CreditField.PAYMENT)
        return value
    }

    private fun term(text: String, words: Words): Int {
        if (text.isBlank()) {
            throw Reject(
                "Впишите срок — число ${words.gen}.",
                field = CreditField.TERM,
                incomplete = true,
            )
        }
        // The text is trimmed and must be a plain integer, so input such as "2.5" is rejected as
        // out of range.
        val n = text.trim().toIntOrNull()
        if (n == null || n !in 1..MAX_TERM) {
            throw Reject("Срок — целое число от 1 до $MAX_TERM.", field = CreditField.TERM)
        }
        return n
    }

    /**
     * Returns null only for blank text. Items are separated by ";" or a newline, and one trailing
     * empty item is allowed: "60; 20; 0;" gives three numbers, while "60;;0" is rejected.
     */
    private fun numberList(text: String, field: CreditField, negative: Boolean): List<Num>? {
        if (text.isBlank()) return null
        val items = text.split(';', '\n').map { it.trim() }.let {
            if (it.last().isEmpty()) it.dropLast(1) else it
        }
        if (items.any { it.isEmpty() }) {
            throw Reject("Числа разделяются «;», пустых мест между ними нет.", field)
        }
        return items.map { parse(it, field, negative) }
    }

    /**
     * Spaces, non-breaking and narrow non-breaking spaces are removed, a comma becomes a dot and
     * the minus sign becomes a hyphen. Example: "1 234,5" → "1234.5" → 12345/10.
     */
    private fun parse(text: String, field: CreditField, negative: Boolean): Num {
        val match = NUMBER.matchEntire(
            text.filterNot { it == ' ' || it == NB || it == '\u202F' }
                .replace(',', '.').replace('\u2212', '-'),
        ) ?: throw Reject("«${text.trim()}» — не число.", field)
        val isNegative = match.groupValues[1].isNotEmpty()
        if (isNegative && !negative) {
            throw Reject("Отрицательное число здесь не годится.", field)
        }
        val whole = match.groupValues[2]
        val fraction = match.groupValues[3]
        // At most 15 digits in all, which fits in a Long, so toLong below cannot overflow.
        if (whole.length > 12 || fraction.length > 3) {
            throw Reject("Не больше 12 цифр до запятой и 3 после.", field)
        }
        // The denominator is 10 raised to the number of fraction digits, so "0.25" becomes 25/100.
        var denominator = 1L
        repeat(fraction.length) { denominator *= 10 }
        val digits = "$whole$fraction".toLong()
        return Num.of(Fraction.of(if (isNegative) -digits else digits, denominator))
    }

    /**
     * Carries a ready-made Problem, so solve only has to unwrap it.
     */
    private class Reject(
        message: String,
        field: CreditField?,
        incomplete: Boolean = false,
    ) : Exception(message) {
        val problem = CreditResult.Problem(message, incomplete = incomplete, field = field)
    }

    /** Слова задания: от периода зависит каждое до единого. */
    private class Words(
        val one: String,
        val few: String,
        val many: String,
        val header: String,
        /** «по годам», «по месяцам». */
        val dative: String,
        /** «год за годом», «месяц за месяцем». */
        val byOne: String,
    ) {
        /**
         * Used for "number of periods" prompts, where the same form as many is needed.
         */
        val gen: String get() = many
        /**
         * Combines n with the form chosen by plural, e.g. count(21) → "21 год" and count(5) → "5
         * лет".
         */
        fun count(n: Int): String = "$n ${plural(n, one, few, many)}"

        companion object {
            fun of(period: CreditPeriod) = when (period) {
                CreditPeriod.YEAR -> Words(
                    "год", "года", "лет", "Год", "годам", "год за годом",
                )
                CreditPeriod.MONTH -> Words(
                    "месяц", "месяца", "месяцев", "Месяц", "месяцам", "месяц за месяцем",
                )
            }
        }
    }

    /** Ячейки таблицы; помнит, было ли что-то показано округлённым. */
    private class Cells {
        /**
         * Once set, the flag stays true. Each mode creates its own Cells, so the flag describes a
         * single table.
         */
        var rounded = false
            private set

        operator fun invoke(value: Num): String {
            if (!value.isExactText) rounded = true
            return value.rounded()
        }

        /** Пополнение со знаком: «+», «−» или 0. */
        fun signed(value: Num): String = when {
            // A negative value is shown as a minus sign before its absolute value, which also goes
            // through invoke and updates rounded.
            value.negative -> "−${invoke(Num.ZERO - value)}"
            value.isZero() -> "0"
            else -> "+${invoke(value)}"
        }
    }

    // --- служебное ---

    /** Строка из смеси текста и вложенных степеней и индексов. */
    private fun line(step: Int, text: String) = FormulaLine(pieces(text), step)

    /** Куски по разметке: обычный текст, ^{…} — степень, _{…} — индекс. */
    internal fun pieces(text: String): List<Piece> {
        val out = mutableListOf<Piece>()
        val plain = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A marker counts only when followed by "{". Without a closing brace the characters
            // stay plain text, and the first "}" closes the group, so there is no nesting.
            // Example: "k^{2} + 1" → Plain("k"), Sup("2"), Plain(" + 1").
            if ((c == '^' || c == '_') && i + 1 < text.length && text[i + 1] == '{') {
                val end = text.indexOf('}', i + 2)
                if (end > 0) {
                    if (plain.isNotEmpty()) {
                        out += Piece.Plain(plain.toString())
                        plain.clear()
                    }
                    val body = text.substring(i + 2, end)
                    out += if (c == '^') Piece.Sup(body) else Piece.Sub(body)
                    i = end + 1
                    continue
                }
            }
            plain.append(c)
            i++
        }
        if (plain.isNotEmpty()) out += Piece.Plain(plain.toString())
        return out
    }

    /**
     * Russian plural choice: endings 11–14 take many, a last digit of 1 takes one, 2–4 take few,
     * and everything else takes many. So 21 → one, 12 → many and 23 → few.
     */
    internal fun plural(n: Int, one: String, few: String, many: String): String {
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            mod100 in 11..14 -> many; mod10 == 1 -> one; mod10 in 2..4 -> few; else -> many
        }
    }

    private val HUNDRED = Num.of(100)
    private const val NB = '\u00A0'
    /**
     * Joined with non-breaking spaces so "k = 1 + r/100" never breaks across lines.
     */
    private val KR = listOf("k", "=", "1", "+", "r/100").joinToString(NB.toString())
    /**
     * Groups: sign, whole part, optional fraction after a dot. matchEntire requires the whole
     * cleaned text to match.
     */
    private val NUMBER = Regex("(-?)(\\d+)(?:\\.(\\d+))?")

    /**
     * A single rate is reused every year; otherwise year-th entry is used.
     */
    private fun rateFor(ks: List<Num>, year: Int) = if (ks.size == 1) ks[0] else ks[year - 1]

    /**
     * Year 1 never has an addition, and additions[0] belongs to year 2.
     */
    private fun additionFor(additions: List<Num>, year: Int): Num {
        if (year == 1 || additions.isEmpty()) return Num.ZERO
        return additions[year - 2]
    }

    /**
     * Exponent 1 is written as plain k instead of k^{1}.
     */
    private fun power(n: Int): String = if (n == 1) "k" else "k^{$n}"
}
