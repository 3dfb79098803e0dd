/*
 * Solves a school stoichiometry problem from one chemical equation in a single pass. It parses the
 * equation into substances and checks that each element appears on both sides. It keeps the
 * written coefficients if they balance, otherwise it takes a unique set from Balancer. It then
 * converts the given value to moles, scales by the coefficient ratio and converts to the requested
 * quantity. Any failed check returns ReactionResult.Problem with the substance labels, while each
 * computed step appends a caption and a numbered FormulaLine that Done finally bundles with the
 * answer line.
 */
package com.mitafen.privera.core.reaction

import com.mitafen.privera.core.chem.Elements
import com.mitafen.privera.core.chem.FormulaError
import com.mitafen.privera.core.chem.MolarCalculator
import com.mitafen.privera.core.chem.ParsedFormula
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

/** Полный расчёт по уравнению одним заходом: коэффициенты, перевод данной
 *  величины в количество вещества, пересчёт по уравнению и ответ. */
object ReactionCalculator {
    const val MAX_SUBSTANCES = 8
    const val MAX_LENGTH = 120
    private const val VM = 22.4 // л/моль при н.у.

    /**
     * given and find are indices into the parsed substance list; they are checked only after the
     * equation itself has passed the element and balance checks.
     */
    fun compute(
        equation: String, given: Int, givenQuantity: Quantity,
        value: String, find: Int, findQuantity: Quantity,
    ): ReactionResult {
        val parsed = try {
            parse(equation)
        } catch (e: FormulaError) {
            // Parsing failed, so there are no substance labels to show with the message.
            return ReactionResult.Problem(emptyList(), e.message ?: "Не удалось разобрать уравнение")
        }
        val labels = parsed.map { it.pieces }
        fun problem(message: String) = ReactionResult.Problem(labels, message)

        // Каждый элемент должен встречаться в обеих частях уравнения.
        for (symbol in parsed.flatMap { it.formula.atoms.keys }.distinct()) {
            val onLeft = parsed.any { it.left && symbol in it.formula.atoms }
            val onRight = parsed.any { !it.left && symbol in it.formula.atoms }
            // An element present on just one side can never balance, e.g. "H2 = H2O" stops here on
            // O before Balancer is tried.
            if (onLeft != onRight) return problem(oneSidedMessage(symbol))
        }

        // Коэффициенты. Если написанные коэффициенты (по умолчанию 1)
        // балансируют — решаем как написано, иначе расставляем через Balancer.
        val written = parsed.map { it.written ?: 1 }
        // Missing coefficients count as 1, so "H2 + Cl2 = HCl" fails this check while "H2 + Cl2 =
        // 2HCl" is solved exactly as written.
        val balanced = written.balanced(parsed)
        val k = if (balanced) written
        else {
            // Right-side atom counts are negated, the same sign convention balanced() uses, so a
            // valid coefficient vector makes every element's signed sum zero.
            val balance = Balancer.balance(
                parsed.map { if (it.left) it.formula.atoms else it.formula.atoms.mapValues { (_, n) -> -n } },
            )
            when (balance) {
                is Balance.Impossible -> return problem(
                    "Так уравнение не уравнять — проверьте формулы и то, в какой части стоит каждое вещество")
                Balance.Ambiguous -> return problem(
                    "Коэффициенты определяются неоднозначно: подходит не одна расстановка. " +
                        "Впишите свои в уравнение — у ОВР их даёт электронный баланс")
                is Balance.Unique -> balance.coefficients
            }
        }
        if (given !in parsed.indices || find !in parsed.indices)
            return problem("Выберите вещества")
        // The same substance may still be asked for in a different quantity, e.g. mass to volume.
        if (given == find && givenQuantity == findQuantity)
            return problem("Искомая величина уже дана — выберите другую")

        // Accepts "1 234,5" as 1234.5, since spaces are dropped and a decimal comma becomes a
        // point.
        val raw = value.trim().replace(" ", "").replace(',', '.')
        if (raw.isEmpty()) return problem("Введите, сколько дано")
        val number = raw.toDoubleOrNull() ?: return problem("Не число: $value")
        if (number <= 0) return problem("Число должно быть больше нуля")
        // Together with the check above, the accepted range is (0, 1e9].
        if (number > 1e9) return problem("Слишком большое число")

        val steps = mutableListOf<String>()
        val formulas = mutableListOf<FormulaLine>()
        fun step(caption: String, pieces: List<Piece>) {
            // The number stored in FormulaLine is the caption count after adding, so the first
            // step is 1 and each line matches its caption.
            steps.add(caption); formulas.add(FormulaLine(pieces, steps.size))
        }
        fun of(symbol: String, s: Substance): List<Piece> =
            listOf<Piece>(Piece.Plain("$symbol(")) + s.pieces + Piece.Plain(")")

        step(
            when {
                balanced -> "Уравнение уравнено: атомов каждого элемента слева и справа поровну."
                // Only when no substance had a written coefficient are they described as placed;
                // otherwise the written ones are described as wrong.
                parsed.all { it.written == null } ->
                    "Расставляем коэффициенты: атомов каждого элемента слева и справа должно быть поровну."
                else -> "Коэффициенты в записи не уравнивают атомы — расставляем заново: " +
                    "атомов каждого элемента слева и справа должно быть поровну."
            },
            equationPieces(parsed, k),
        )

        // Дано → количество вещества givenAmount.
        val a = parsed[given]
        val b = parsed[find]
        val givenAmount = when (givenQuantity) {
            Quantity.AMOUNT -> number
            Quantity.MASS -> {
                molar(a, ::step, ::of)
                // E.g. 36 g of H2O with mass 18 gives n = 2 mol; the molar-mass step is recorded
                // first so it precedes this line.
                val n = number / a.mass
                step("Переводим массу в количество вещества: n = m / M.", of("n", a) + Piece.Plain(
                    " = m / M = ${format(number)} / ${format(a.mass)} ${eq(n)} ${format(n)} моль",
                ))
                n
            }
            Quantity.VOLUME -> {
                val n = number / VM
                step("Переводим объём газа в количество вещества: при н. у. Vm = 22,4 л/моль.", of("n", a) + Piece.Plain(
                    " = V / Vm = ${format(number)} / 22,4 ${eq(n)} ${format(n)} моль",
                ))
                n
            }
        }

        // Количество вещества находим через уравнение:
        // n(B) : n(А) = k(B) : k(А), значит n(B) = n(А) · k(B) / k(А).
        val findAmount = if (given == find) givenAmount else {
            val ka = k[given]
            val kb = k[find]
            // givenAmount is a Double, so the product is Double before dividing and no integer
            // division happens: 2H2 + O2 = 2H2O with 1 mol O2 gives 1 · 2 / 1 = 2 mol H2O.
            val n = givenAmount * kb / ka
            // Order matters: equal coefficients are tested first, the "twice" and "three times"
            // wordings fire only for exact integer multiples, and any other ratio falls to the
            // general sentence.
            val logic = when {
                ka == kb -> "По уравнению ${a.plain} и ${b.plain} поровну — по $ka моль, значит n(${b.plain}) = n(${a.plain})."
                kb == 2 * ka -> "По уравнению ${b.plain} вдвое больше, чем ${a.plain}: на $ka моль ${a.plain} — $kb моль ${b.plain}."
                kb == 3 * ka -> "По уравнению ${b.plain} втрое больше, чем ${a.plain}: на $ka моль ${a.plain} — $kb моль ${b.plain}."
                ka == 2 * kb -> "По уравнению ${b.plain} вдвое меньше, чем ${a.plain}: на $ka моль ${a.plain} — $kb моль ${b.plain}."
                ka == 3 * kb -> "По уравнению ${b.plain} втрое меньше, чем ${a.plain}: на $ka моль ${a.plain} — $kb моль ${b.plain}."
                else -> "По уравнению на $ka моль ${a.plain} приходится $kb моль ${b.plain}: n(${b.plain}) = n(${a.plain}) · $kb / $ka."
            }
            // With equal coefficients the formula shows plain n(B) = n(A) without a factor.
            val relation = if (ka == kb) "" else " · $kb / $ka"
            step(logic, of("n", b) + Piece.Plain(" = ") + of("n", a) + Piece.Plain(
                "$relation ${eq(n)} ${format(n)} моль",
            ))
            n
        }

        // Количество вещества найденного → искомая величина.
        val result = when (findQuantity) {
            Quantity.AMOUNT -> findAmount
            Quantity.MASS -> {
                molar(b, ::step, ::of)
                val m = findAmount * b.mass
                step("Переводим количество вещества в массу: m = n · M.", of("m", b) + Piece.Plain(
                    " = n · M = ${format(findAmount)} · ${format(b.mass)} ${eq(m)} ${format(m)} г",
                ))
                m
            }
            Quantity.VOLUME -> {
                val v = findAmount * VM
                step("Переводим количество вещества в объём газа при н. у.: V = n · Vm.", of("V", b) + Piece.Plain(
                    " = n · Vm = ${format(findAmount)} · 22,4 ${eq(v)} ${format(v)} л",
                ))
                v
            }
        }

        // The answer reuses the last computed value with the unit and symbol of the requested
        // quantity.
        return ReactionResult.Done(
            substances = labels,
            layout = ReactionLayout(
                lines = formulas,
                captions = steps,
                answer = of(findQuantity.symbol, b) + Piece.Plain(
                    " ${eq(result)} ${format(result)} ${findQuantity.unit}",
                ),
            ),
        )
    }

    /** Молярная масса через Ar всех атомов: каждый элемент с числом его атомов. */
    private fun molar(
        s: Substance,
        step: (String, List<Piece>) -> Unit,
        of: (String, Substance) -> List<Piece>,
    ) {
        // Each element becomes a term such as "2 · 1" when it has several atoms, or just its Ar
        // when it has one.
        val terms = s.formula.atoms.map { (symbol, count) ->
            val one = MolarCalculator.number(Elements.bySymbol(symbol)!!.schoolMass)
            if (count > 1) "$count · $one" else one
        }
        // For a one-atom formula like Fe the sum would repeat the result, so only "= M g/mol" is
        // shown.
        val single = s.formula.atoms.size == 1 && s.formula.atoms.values.single() == 1
        step(
            "Молярная масса ${s.plain} — сумма Ar всех атомов: ${format(s.mass)} г/моль.",
            of("M", s) + Piece.Plain(
                (if (single) "" else " = " + terms.joinToString(" + ")) + " = ${format(s.mass)} г/моль",
            ),
        )
    }

    /**
     * Any FormulaError from here propagates to compute, which turns it into a Problem.
     */
    private fun parse(text: String): List<Substance> =
        SchemeParser.parse(text).map { Substance(it.written, it.formula, it.left) }

    /**
     * For every element, left counts times coefficient minus right counts times coefficient must
     * sum to zero; this[i] is the coefficient of substances[i].
     */
    private fun List<Int>.balanced(substances: List<Substance>): Boolean {
        val elements = substances.flatMap { it.formula.atoms.keys }.distinct()
        return elements.all { e ->
            substances.withIndex().sumOf { (i, s) ->
                val atoms = (s.formula.atoms[e] ?: 0) * this[i]
                if (s.left) atoms else -atoms
            } == 0
        }
    }

    /** Уравнение одной строкой с коэффициентами. Коэффициент 1 не пишем. */
    private fun equationPieces(substances: List<Substance>, k: List<Int>): List<Piece> = buildList {
        substances.forEachIndexed { i, s ->
            if (i > 0) add(Piece.Plain(if (s.left == substances[i - 1].left) " + " else " = "))
            if (k[i] > 1) add(Piece.Plain(k[i].toString()))
            addAll(s.pieces)
        }
    }

    fun oneSidedMessage(element: String): String =
        "Элемент $element есть только в одной части уравнения — проверьте формулы"

    /** «≈», если округление при выводе меняет число, иначе «=». */
    private fun eq(value: Double): String =
        if (abs(value.rounded() - value) > 1e-9 * maxOf(1.0, abs(value))) "≈" else "="

    /** Сколько десятичных знаков показывать: 3 для нуля и чисел от 0,1 по
     *  модулю, для меньших — три значащие цифры, но не больше 12 знаков. */
    private fun decimals(value: Double): Int =
        if (value == 0.0 || abs(value) >= 0.1) 3
        else minOf(12, 2 - floor(log10(abs(value))).toInt())

    /**
     * Uses the same number of decimals as format, so eq compares against exactly what is shown:
     * 2.00049 rounds to 2.0 and is marked "≈".
     */
    private fun Double.rounded(): Double =
        (this * 10.0.pow(decimals(this))).roundToLong() / 10.0.pow(decimals(this))

    /**
     * Example: 1.5 gives places 3, factor 1000, scaled 1500, integer part 1 and fraction "500"
     * trimmed to "5", so "1,5"; 0.0123 gets 4 places and shows "0,0123".
     */
    fun format(value: Double): String {
        val places = decimals(value)
        var factor = 1L
        // The power of ten is built in Long so it stays exact; at most 12 places keeps 10^12 well
        // inside Long.
        repeat(places) { factor *= 10 }
        val scaled = (abs(value) * factor).roundToLong()
        val int = scaled / factor
        val frac = (scaled % factor).toString().padStart(places, '0').trimEnd('0')
        // The minus sign is dropped when the value rounds to zero, so a tiny negative number
        // prints as "0".
        return (if (value < 0 && scaled != 0L) "-" else "") + int + if (frac.isEmpty()) "" else ",$frac"
    }

    /**
     * Display pieces, plain text and molar mass are all computed once at construction from the
     * parsed formula.
     */
    private class Substance(val written: Int?, val formula: ParsedFormula, val left: Boolean) {
        /**
         * Subscript tokens become Sub pieces, so counts inside formulas render lowered.
         */
        val pieces: List<Piece> = formula.tokens.map { if (it.subscript) Piece.Sub(it.text) else Piece.Plain(it.text) }
        val plain: String = formula.tokens.joinToString("") { it.text }
        /**
         * Molar mass is the sum of each element's school atomic mass times its atom count.
         */
        val mass: Double = formula.atoms.entries.sumOf { (s, n) -> Elements.bySymbol(s)!!.schoolMass * n }
    }
}
