/*
 * Builds molecular, full ionic and net ionic equations from a reaction scheme and attaches a
 * caption to each step. compute calls solve and turns FormulaError and IonicProblem into a Problem
 * result. When the text has no arrow, solve derives exchange products through exchangeFor and
 * exchangeProducts. It then balances the scheme, splits ionic terms with expand and ion, and
 * cancels shared ions with totals, strike and remaining. Finally it verifies the net equation with
 * check and summarises it with sign. Every caption goes into one shared list through step, and the
 * returned positions tie each equation in IonicLayout to its caption.
 */
package com.mitafen.privera.core.ionic

import com.mitafen.privera.core.chem.FormulaError
import com.mitafen.privera.core.chem.FormulaParser
import com.mitafen.privera.core.chem.Ion
import com.mitafen.privera.core.chem.ParsedFormula
import com.mitafen.privera.core.chem.Solubility
import com.mitafen.privera.core.chem.SolubilityTable
import com.mitafen.privera.core.reaction.Balance
import com.mitafen.privera.core.reaction.Balancer
import com.mitafen.privera.core.reaction.ReactionCalculator
import com.mitafen.privera.core.reaction.SchemeParser
import com.mitafen.privera.core.reaction.SchemeTerm
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs

/**
 * Ионное уравнение по шагам: молекулярное, полное и сокращённое, с пояснением
 * к каждому шагу.
 */
object IonicEquation {

    /**
     * Only FormulaError and IonicProblem become a Problem result; any other exception propagates
     * to the caller.
     */
    fun compute(text: String): IonicResult = try {
        solve(text)
    } catch (e: FormulaError) {
        // A null message is replaced with a generic phrase, so a Problem always carries text.
        IonicResult.Problem(e.message ?: "Не удалось разобрать запись")
    } catch (e: IonicProblem) {
        IonicResult.Problem(e.message ?: "Такую реакцию инструмент не разбирает")
    }

    /**
     * Works in a fixed order: terms, classification, coefficients, molecular step, splitting step,
     * full equation, striking, net equation, reduction and summary. Each call to step appends one
     * caption, so later step numbers depend on this order.
     */
    private fun solve(text: String): IonicResult {
        val (terms, exchange) =
            if (SchemeParser.hasArrow(text)) {
                // With an arrow, the terms come straight from the text and exchange stays null, so
                // the default molecular caption is used later.
                SchemeParser.parse(text) to null
            } else {
                // Without an arrow only the reactants are read, and exchangeFor must supply the
                // products and the caption.
                val reactants = SchemeParser.parseReactants(text)
                // Throws IonicProblem unless there are exactly two suitable reactants.
                val (products, caption) = exchangeFor(reactants)
                // Продукты обмена придумал инструмент — молекулярного оригинала нет.
                (reactants.map { it.copy(written = null) } + products) to
                    Exchange(caption)
            }
        // A non-null result from oneSided becomes the error text for a scheme that lacks a whole
        // side.
        SchemeParser.oneSided(terms)?.let { throw IonicProblem(ReactionCalculator.oneSidedMessage(it)) }

        // ── Классификация и молекулярное уравнение ──
        val kinds = terms.map { Electrolytes.classify(it.formula, it.left) }
        // At least one term must be classified as Written.Ions; otherwise there is nothing to
        // expand into ions.
        if (kinds.none { it.written is Written.Ions })
            throw IonicProblem("Ни одно вещество этой схемы не пишут ионами — ионного уравнения у неё нет")

        // При неоднозначном балансе берутся коэффициенты из записи, если они вписаны
        // у всех веществ и уравнивают схему; иначе — ошибка.
        val written = terms.map { it.written }
        // Only a Unique balance is accepted as is. Ambiguous falls back to the user's
        // coefficients, and Impossible always fails.
        val k: List<Int> = when (val balance = Balancer.balance(SchemeParser.signed(terms))) {
            is Balance.Unique -> balance.coefficients
            // The user's coefficients are used only when every term has one and together they
            // balance the scheme; one missing coefficient is enough to throw.
            Balance.Ambiguous ->
                if (written.all { it != null }.let { if (it) written.map { c -> c!! } else null }
                        ?.takeIf { SchemeParser.balanced(terms, it) } != null) {
                    // The non-null assertion holds here because the condition above already
                    // checked that every entry is non-null.
                    written.map { it!! }
                } else throw IonicProblem(
                    "Коэффициенты определяются неоднозначно: подходит не одна расстановка. " +
                        "Впишите свои в схему",
                )
            Balance.Impossible ->
                throw IonicProblem(
                    "Так схему не уравнять — проверьте формулы и то, в какой части стоит каждое вещество",
                )
        }

        // Отзыв о коэффициентах, вписанных в схему.
        val note = if (written.all { it == null }) null else {
            // A term without a written coefficient counts as 1. For example, written [2, null]
            // against k = [2, 1] compares equal and is reported as correct.
            val mine = written.map { it ?: 1 }
            when {
                // Equality here means the same minimal list; a proportional list such as [4, 2]
                // for k = [2, 1] reaches the next branch instead.
                mine == k -> "Коэффициенты в вашей записи верны."
                SchemeParser.balanced(terms, mine) ->
                    "Ваши коэффициенты уравнивают схему, но их можно сократить — в ответе наименьшие."
                else -> "Коэффициенты в вашей записи неверны — правильные в ответе."
            }
        }

        // For a derived exchange, the caption from exchangeFor replaces the default one; it
        // already names the contacting ions and any decomposition notes.
        val intro = exchange?.caption
            ?: "Записываем молекулярное уравнение и расставляем коэффициенты."
        // Shared by every step call below; the position each call returns is the 1-based index of
        // its caption.
        val captions = mutableListOf<String>()

        // The molecular particles keep the Molecule mark from the classification, and expand
        // reuses them for terms that stay molecules.
        val molecules = terms.mapIndexed { i, t -> IonTerm(k[i], molecule(t.formula, kinds[i])) }
        val molecular = IonEquation(
            molecules.filterIndexed { i, _ -> terms[i].left },
            molecules.filterIndexed { i, _ -> !terms[i].left },
        )
        // This is caption 1. The molecular equation has no separate index in the layout because it
        // always comes first.
        step(captions, intro)

        // ── Полное ионное уравнение ──
        val substances = terms.mapIndexed { i, t ->
            SubstanceRow(
                molecule(t.formula, kind = null).pieces,
                kinds[i].what,
                kinds[i].why,
                kinds[i].written is Written.Ions,
            )
        }
        // Lists the terms kept as molecules, each with its brief reason, or says that every term
        // is split into ions.
        val stepSplit = step(
            captions,
            "Ионами пишем сильные электролиты в растворе: растворимые соли, щёлочи, сильные кислоты. " +
                (terms.indices.filter { kinds[it].written is Written.Molecule }.let { atLoss ->
                    if (atLoss.isEmpty()) "Здесь все вещества — такие."
                    else "Молекулами остаются " +
                        atLoss.joinToString(", ") { "${markupOf(terms[it].formula)} (${kinds[it].brief})" } + "."
                }),
        )

        // The full equation keeps each side's term order; on each side ionic terms become a cation
        // term and an anion term.
        val full = IonEquation(
            expand(terms, kinds, k, molecules, left = true),
            expand(terms, kinds, k, molecules, left = false),
        )
        // Пример расписывания — первое вещество, где коэффициент или индекс больше единицы.
        val sb = StringBuilder(
            "Полное ионное уравнение: расписываем на ионы, коэффициент и индекс переходят на каждый ион",
        )
        // Picks the first ionic term whose coefficient, cation index or anion index exceeds one,
        // and uses it as an example. For k = 2 with one cation and two anions, the text reads
        // 2·formula gives 2 cations and 4 anions; counts of 1 are left out.
        terms.indices.firstOrNull { i ->
            val w = kinds[i].written
            w is Written.Ions && (k[i] > 1 || w.cations > 1 || w.anions > 1)
        }?.let { i ->
            val w = kinds[i].written as Written.Ions
            val cat = k[i] * w.cations
            val an = k[i] * w.anions
            val co = if (k[i] > 1) k[i].toString() else ""
            sb.append(" — ${co}${markupOf(terms[i].formula)} даёт ${if (cat > 1) cat else ""}${ion(w.cation).markup} и ${if (an > 1) an else ""}${ion(w.anion).markup}")
        }
        // The sentence ends with a period whether or not an example was appended.
        sb.append(".")
        val stepFull = step(captions, sb.toString())

        // ── Сокращённое ионное уравнение ──
        // Что одинаково по обе стороны — ионы-зрители: их убирают, ничего не потеряв,
        // ровно сколько есть с меньшей стороны.
        val sumLeft = totals(full.left)
        // Totals are summed per particle key, so repeated ions from different terms on one side
        // are counted together.
        val sumRight = totals(full.right)
        // Only charged particles that appear on both sides are cancelled, and the charge is read
        // from their first term on the left. Neutral molecules such as water on both sides stay.
        // The cancelled amount is the smaller total: 2 on the left and 3 on the right cancels 2
        // from each side.
        val cancel = sumLeft.keys
            .filter { sumRight.containsKey(it) && full.left.first { x -> x.particle.key == it }.particle.charge != 0 }
            .associateWith { minOf(sumLeft[it]!!, sumRight[it]!!) }
        // The struck equation keeps every term and only marks the cancelled amounts, so the full
        // equation can be shown crossed out.
        val struckEquation = IonEquation(strike(full.left, cancel), strike(full.right, cancel))

        // remaining merges repeated particles and subtracts the cancelled amounts; terms that drop
        // to zero disappear.
        val left2 = remaining(full.left, cancel)
        val right2 = remaining(full.right, cancel)
        // The markup of each cancelled ion, in cancel order, is used in the caption text.
        val struck = cancel.keys.map { key ->
            full.left.first { it.particle.key == key }.particle.markup
        }
        val stepStruck: Int
        val reduced: IonEquation?

        if (left2.isEmpty() && right2.isEmpty()) {
            // Все ионы — зрители: реакции нет.
            stepStruck = step(
                captions,
                "Вычёркивать приходится всё: все ионы остались в растворе — реакция не идёт.",
            )
            // The net equation, its step, the reduced equation, its step and the summary are all
            // null here, because nothing is left to react.
            return IonicResult.Done(
                IonicLayout(
                    molecular, substances, stepSplit, full, stepFull, struckEquation, stepStruck,
                    null, null, null, null, captions, null, note,
                ),
            )
        }
        // words needs a non-empty list, which is why an empty struck list gets its own message.
        stepStruck = step(
            captions,
            if (struck.isEmpty()) "Одинаковых ионов слева и справа нет — вычёркивать нечего."
            else "Вычёркиваем ионы, которые слева и справа одни и те же: ${words(struck)}. В реакции они не участвуют.",
        )
        val net = IonEquation(left2, right2)
        // Throws IonicProblem if the net equation does not balance in atoms or charge, so no
        // unbalanced result is returned.
        check(net)
        val stepNet = step(
            captions,
            "Сокращённое ионное уравнение — то, что осталось: оно показывает суть реакции.",
        )
        // The fold starts at 0, and gcd(0, x) returns x. Counts 2, 4 and 2 give g = 2, so the net
        // equation is halved. If g is 1, reduced stays null and no step is added.
        val g = (net.left + net.right).fold(0) { acc, t -> gcd(acc, t.count) }
        reduced = if (g > 1) IonEquation(
            net.left.map { it.copy(count = it.count / g) },
            net.right.map { it.copy(count = it.count / g) },
        ) else null
        val stepReduced =
            if (reduced != null) step(captions, "Все коэффициенты делятся на $g — сокращаем их.") else null

        // sign reads the reduced equation when there is one, otherwise the net equation; only its
        // right side matters.
        return IonicResult.Done(
            IonicLayout(
                molecular, substances, stepSplit, full, stepFull, struckEquation, stepStruck,
                net, stepNet, reduced, stepReduced, captions,
                sign(reduced ?: net), note,
            ),
        )
    }

    // ── Обмен двух веществ ────────────────────────────────────────────────────────────────

    private class Exchange(val caption: String)

    /**
     * Продукты обмена ионами двух веществ и подпись к шагу. Общего иона у веществ быть
     * не должно, а нерастворимое вещество реагирует только с сильной кислотой.
     */
    private fun exchangeFor(reactants: List<SchemeTerm>): Pair<List<SchemeTerm>, String> {
        /**
         * Exactly two reactants are accepted, because products are formed by swapping the partners
         * of two ion pairs.
         */
        if (reactants.size != 2)
            throw IonicProblem(
                "Без продуктов инструмент дописывает только обмен ионами двух веществ — " +
                    "впишите схему целиком, через «=»",
            )
        /**
         * Plain formulas are used in the error messages below.
         */
        val names = reactants.map { plainOf(it.formula) }
        /**
         * Each reactant must split into an ion pair; if it does not, its classification reason is
         * quoted in the error.
         */
        val pairs = reactants.map {
            Electrolytes.pair(it.formula) ?: throw IonicProblem(
                "${plainOf(it.formula)} — ${Electrolytes.classify(it.formula, true).why}. " +
                    "Обмен ионами дописывается только у солей, кислот и оснований; " +
                    "для такой реакции впишите схему целиком, через «=»",
            )
        }
        val p1 = pairs[0]; val p2 = pairs[1]
        /**
         * A shared cation or a shared anion means the swap would reproduce the starting
         * substances, so this case is rejected.
         */
        if (p1.cation == p2.cation || p1.anion == p2.anion)
            throw IonicProblem(
                "У ${names[0]} и ${names[1]} общий ион — обмениваться нечем, реакции нет",
            )
        /**
         * Each reactant is checked against the other one, so an insoluble substance is rejected
         * unless its partner is an acid that is soluble and classified as ions.
         */
        pairs.forEachIndexed { i, p ->
            val partner = pairs[1 - i]
            // Нерастворимое вещество допускается только в паре с сильной кислотой.
            val strongAcid = partner.acid &&
                partner.solubility == Solubility.SOLUBLE &&
                Electrolytes.classify(reactants[1 - i].formula, true).written is Written.Ions
            if (p.solubility == Solubility.INSOLUBLE && !strongAcid)
                throw IonicProblem(
                    "${plainOf(reactants[i].formula)} нерастворимо: обмен в растворе идёт между " +
                        "растворимыми веществами. Нерастворимое основание или соль слабой кислоты " +
                        "реагирует только с сильной кислотой — реакции нет",
                )
        }

        /**
         * exchangeProducts appends decomposition notes to this list, and the caption joins them
         * with semicolons.
         */
        val notes = mutableListOf<String>()
        /**
         * Products come from crossing the pairs: the first cation with the second anion, then the
         * second cation with the first anion.
         */
        val forward = exchangeProducts(notes, p1.cation, p2.anion)
        val backward = exchangeProducts(notes, p2.cation, p1.anion)
        /**
         * All products go on the right side without written coefficients; balancing sets them
         * later.
         */
        val terms = (forward + backward).map {
            SchemeTerm(written = null, formula = FormulaParser.parse(it), left = false)
        }
        val contact = "${ion(p1.c).markup} встречается с ${ion(p2.a).markup}, " +
            "${ion(p2.c).markup} — с ${ion(p1.a).markup}"
        val caption = "Вещества обмениваются ионами: $contact" +
            (if (notes.isEmpty()) "" else "; ${notes.joinToString("; ")}") +
            ". Записываем продукты и расставляем коэффициенты."
        return terms to caption
    }

    // ── Продукты встречи катиона и аниона ─────────────────────────────────────────────────

    /** Формулы продуктов для катиона и аниона (индексы в таблице растворимости);
     *  пояснения к распаду дописываются в notes. */
    private fun exchangeProducts(
        notes: MutableList<String>,
        cation: Int,
        anion: Int,
    ): List<String> {
        // cation and anion are indices into the solubility table lists, not charges or counts.
        val cat = SolubilityTable.cations[cation]
        val an = SolubilityTable.anions[anion]
        // The hydrogen and ammonium combinations with fixed products are checked before the table
        // lookup. Anything else must be a substance the table marks as obtainable in solution.
        return when {
            // Hydrogen with hydroxide yields a single water product.
            cat.formula == "H" && an.formula == "OH" -> {
                notes += "${ion(cat).markup} и ${ion(an).markup} дают воду"
                listOf("H2O")
            }
            // Угольная и сернистая кислоты сразу распадаются на воду и оксид.
            cat.formula == "H" && an.formula == "CO3" ->
                return listOf("H2O", "CO2").also {
                    notes += "угольная кислота H_{2}CO_{3} сразу распадается на воду и CO_{2}"
                }
            cat.formula == "H" && an.formula == "SO3" ->
                return listOf("H2O", "SO2").also {
                    notes += "сернистая кислота H_{2}SO_{3} сразу распадается на воду и SO_{2}"
                }

            cat.formula == "NH4" && an.formula == "OH" ->
                listOf("NH3", "H2O").also {
                    notes += "гидроксид аммония распадается на аммиак и воду"
                }
            else -> {
                val s = SolubilityTable.substance(cation, anion)
                // NONE and UNKNOWN both reject the exchange; the table's note is preferred over
                // the solubility word, with its first letter lowercased so it continues the
                // sentence.
                if (s.solubility == Solubility.NONE || s.solubility == Solubility.UNKNOWN)
                    throw IonicProblem(
                        "Обмен даёт ${s.plain}, а его в растворе не получить: " +
                            (s.note ?: s.solubility.word).replaceFirstChar { it.lowercase() },
                    )
                listOf(s.plain)
            }
        }
    }

    // ── Частица ───────────────────────────────────────────────────────────────────

    private fun molecule(formula: ParsedFormula, kind: Kind?): Particle {
        // Builds a neutral particle from the parsed tokens, with subscript tokens becoming Sub
        // pieces; the charge is fixed at 0.
        val plain = plainOf(formula)
        val pieces = formula.tokens.map {
            if (it.subscript) Piece.Sub(it.text) else Piece.Plain(it.text)
        }
        return Particle(
            plain, pieces, markupOf(formula),
            0,
            formula.atoms,
            (kind?.written as? Written.Molecule)?.mark,
        )
    }

    /**
     * For a charge of −2 the sign is "2−" with a typographic minus, and a charge of +1 gives "+".
     * For SO4 with charge −2, the markup is SO_{4}^{2−} and the plain form is "SO4 2−".
     */
    fun ion(ion: Ion): Particle {
        val n = abs(ion.charge)
        val sign = (if (n == 1) "" else "$n") + (if (ion.charge > 0) "+" else "−")
        // Цифры формулы — нижние индексы.
        val markup = Regex("\\d+").replace(ion.formula) { "_{" + it.value + "}" }
        return Particle(
            ion.formula + " " + sign,
            ion.pieces,
            "$markup^{$sign}",
            ion.charge,
            FormulaParser.parse(ion.formula).atoms,
            null,
        )
    }

    // ── Текст ─────────────────────────────────────────────────────────────────────

    private fun plainOf(f: ParsedFormula) = f.tokens.joinToString("") { it.text }

    /**
     * Subscript tokens are wrapped in _{…}; all other tokens are copied unchanged.
     */
    private fun markupOf(f: ParsedFormula) = f.tokens.joinToString("") {
        if (it.subscript) "_{${it.text}}" else it.text
    }

    /**
     * Expects at least one item. ["A", "B", "C"] becomes "A, B и C", and a single item is returned
     * as is.
     */
    private fun words(items: List<String>): String =
        if (items.size == 1) items[0] else items.dropLast(1).joinToString(", ") + " и " + items.last()

    /**
     * Euclid's algorithm on non-negative counts; gcd(a, 0) returns a.
     */
    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

    /**
     * Returns the new list size, which is the 1-based position of the caption just added.
     */
    private fun step(captions: MutableList<String>, caption: String): Int {
        captions += caption
        return captions.size
    }

    /** Одна часть полного ионного уравнения: электролиты расписаны на катион и анион
     *  с учётом коэффициента и индексов, остальное — молекулами. */
    private fun expand(
        terms: List<SchemeTerm>,
        kinds: List<Kind>,
        k: List<Int>,
        molecules: List<IonTerm>,
        left: Boolean,
    ): List<IonTerm> = terms.indices.filter { terms[it].left == left }.flatMap { i ->
        when (val w = kinds[i].written) {
            is Written.Molecule -> listOf(molecules[i])
            is Written.Ions -> {
                // The coefficient multiplies each ion's index: k = 3 with 2 cations and 1 anion
                // gives terms of 6 and 3.
                val cat = IonTerm(k[i] * w.cations, ion(w.cation))
                val an = IonTerm(k[i] * w.anions, ion(w.anion))
                // Ацетат-ион пишется перед катионом.
                if (w.anion.formula == "CH3COO") listOf(an, cat) else listOf(cat, an)
            }
        }
    }

    /** Что остаётся после вычёркивания: одинаковые частицы сложены, вычеркнутое вычтено. */
    private fun remaining(ts: List<IonTerm>, cancel: Map<String, Int>): List<IonTerm> {
        // The linked map keeps the order in which keys first appear, and the struck marks from the
        // full equation are cleared before counts are merged.
        val rest = ts.fold(linkedMapOf<String, IonTerm>()) { acc, t ->
            acc.merge(t.particle.key, t.copy(struck = false, rest = null)) { a, b ->
                a.copy(count = a.count + b.count)
            }
            acc
        }.values.mapNotNull {
            // A count of zero or less removes the particle from this side altogether.
            val n = it.count - (cancel[it.particle.key] ?: 0)
            if (n > 0) it.copy(count = n) else null
        }
        return rest
    }

    // ── Вычёркивание ──────────────────────────────────────────────────────────────────

    private fun totals(ts: List<IonTerm>): Map<String, Int> =
        ts.fold(linkedMapOf<String, Int>()) { acc, t -> acc[t.particle.key] = (acc[t.particle.key] ?: 0) + t.count; acc }

    /** Помечает вычеркнутое: по каждой частице вычёркивается не больше, чем задано
     *  в cancel, слагаемое может быть вычеркнуто частично. */
    private fun strike(ts: List<IonTerm>, cancel: Map<String, Int>): List<IonTerm> {
        // A copy of the budget is used, so cancel stays unchanged for the call on the other side,
        // which gets the same amounts.
        val budget = cancel.toMutableMap()
        return ts.map { t ->
            val left = budget[t.particle.key] ?: 0
            when {
                left <= 0 -> t
                // The budget is spent across terms in order, so a particle split over several
                // terms may end up partly struck. With a budget of 3 Na+ and terms of 2 and 2, the
                // first is fully struck and the budget drops to 1. The second is struck with
                // rest = 2 - 1 = 1, which is the part left uncrossed.
                left >= t.count -> { budget[t.particle.key] = left - t.count; t.copy(struck = true) }
                else -> { budget[t.particle.key] = 0; t.copy(struck = true, rest = t.count - left) }
            }
        }
    }

    /**
     * The sum of count times charge over a side; neutral molecules add nothing.
     */
    private fun chargeOf(ts: List<IonTerm>) = ts.sumOf { it.count * it.particle.charge }

    /**
     * Multiplies each particle's atom counts by the term count and adds them per element, so 2 H2O
     * gives H = 4 and O = 2.
     */
    private fun atomsOf(ts: List<IonTerm>): Map<String, Int> =
        ts.fold(linkedMapOf<String, Int>()) { acc, t ->
            for ((atom, n) in t.particle.atoms) acc[atom] = (acc[atom] ?: 0) + n * t.count
            acc
        }

    private fun check(net: IonEquation) {
        // Сокращённое уравнение обязано сходиться и по атомам, и по заряду.
        if (!(chargeOf(net.left) == chargeOf(net.right) && atomsOf(net.left) == atomsOf(net.right)))
            throw IonicProblem("Сокращённое уравнение не сходится по атомам или заряду — проверьте схему")
    }

    /**
     * Итог реакции словами по продуктам сокращённого уравнения: осадок (с цветом, если
     * он известен), газ, вода или слабый электролит.
     */
    private fun sign(answer: IonEquation): String? {
        // Only the right side is read, and each term yields at most one phrase. Precipitate and
        // gas marks are checked first, then water, then a neutral particle with more than one
        // atoms entry.
        val parts = answer.right.mapNotNull { t ->
            val p = t.particle
            when {
                p.mark == Mark.PRECIPITATE -> {
                    // A colour is added in parentheses only when the table has one for this
                    // particle's key.
                    val color = SolubilityTable.COLORS[p.key]?.let { " ($it)" }.orEmpty()
                    "выпадает осадок ${p.markup}$color"
                }
                p.mark == Mark.GAS -> "выделяется газ ${p.markup}"
                p.charge == 0 && p.key == "H2O" -> "образуется вода"
                p.charge == 0 && p.atoms.size > 1 && p.key != "H2O" -> "образуется слабый электролит ${p.markup}"
                else -> null
            }
        }.distinct()
        // Duplicate phrases were already removed. The rest are joined with commas and the first
        // letter is capitalised; an empty list gives null.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(", ")
            ?.let { it.replaceFirstChar { c -> c.uppercase() } }
    }
}
