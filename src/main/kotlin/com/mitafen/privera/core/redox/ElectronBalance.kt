/*
 * Computes coefficients for a chemical scheme, with a step-by-step explanation. It uses an
 * electron balance when oxidation states change and falls back to an atom balance otherwise.
 * compute parses the scheme and rejects one-sided or unbalanceable input. analyze then collects
 * oxidation-state transitions and groups them into an oxidation Side and a reduction Side. build
 * turns these into captions, equation stages, half-reactions and multipliers, seeds some
 * coefficients, and lets derive fill in the rest. Each result is checked against
 * SchemeParser.balanced and, when unique, against the Balancer coefficients; a mismatch throws
 * Failed, which compute turns into a rebuild without electrons or a Problem message.
 */
package com.mitafen.privera.core.redox

import com.mitafen.privera.core.chem.FormulaError
import com.mitafen.privera.core.reaction.Balance
import com.mitafen.privera.core.reaction.Balancer
import com.mitafen.privera.core.reaction.ReactionCalculator
import com.mitafen.privera.core.reaction.SchemeParser
import com.mitafen.privera.core.reaction.SchemeTerm
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs

/**
 * Electron balance by oxidation states.
 *
 * Finds which elements are oxidized and reduced, builds the half-reactions and
 * their multipliers, carries them into the equation and finishes the rest of the
 * coefficients by the atom balance. The result is cross-checked against the atom
 * balancer before it is shown.
 */
object ElectronBalance {

    /**
     * The order of checks matters: parse errors, one-sided schemes and an impossible balance all
     * return a Problem before any oxidation state is read. A redox build is tried first. If it
     * throws Failed, the scheme is rebuilt by atoms alone with a mismatch note, wrapped in safely
     * so that a second failure becomes the ambiguity message.
     */
    fun compute(equation: String): RedoxResult {
        val terms = try {
            SchemeParser.parse(equation)
        } catch (error: FormulaError) {
            return RedoxResult.Problem(error.message ?: "Не удалось разобрать схему")
        }
        SchemeParser.oneSided(terms)?.let { return RedoxResult.Problem(ReactionCalculator.oneSidedMessage(it)) }

        // An impossible atom balance is reported before the oxidation states are looked at.
        val balance = Balancer.balance(SchemeParser.signed(terms))
        if (balance == Balance.Impossible) return RedoxResult.Problem("Так схему не уравнять — проверьте формулы и то, в какой части стоит каждое вещество")

        // Each Sub keeps its position in terms as index, and that index is the key into
        // balance.coefficients, the known map and the integer list throughout build and derive.
        val subs = terms.mapIndexed(::Sub)
        // A single substance with unknown oxidation states skips the whole analysis, so the scheme
        // is solved by atoms only.
        val unknown = subs.firstOrNull { it.oxidation is Oxidation.Unknown }
        val analysis = if (unknown == null) analyze(subs, balance) else null
        if (analysis is Analysis.Redox) {
            return try {
                build(subs, balance, analysis, null)
            } catch (failed: Failed) {
                safely { build(subs, balance, null, "Электронный баланс по этой схеме не сходится с балансом атомов — проверьте продукты реакции.") }
            }
        }
        // The message about an unknown state takes priority. For Analysis.None the reason stays
        // null, which makes build write the caption saying that no element changes its state.
        val reason = unknown?.let { "В ${it.plain} ${(it.oxidation as Oxidation.Unknown).reason} — электронный баланс не составить." }
            ?: (analysis as? Analysis.Unsupported)?.reason
        return safely { build(subs, balance, null, reason) }
    }

    /** A failed derivation is reported as a message instead of an error. */
    private fun safely(block: () -> RedoxResult): RedoxResult = try {
        block()
    } catch (failed: Failed) {
        RedoxResult.Problem("Коэффициенты определяются неоднозначно: подходит не одна расстановка. Впишите свои в схему — у ОВР их даёт электронный баланс")
    }

    /**
     * Returns the distinct states of one element on one side in ascending order; toSet keeps that
     * order, so messages list states from lowest to highest.
     */
    private fun states(subs: List<Sub>, element: String, left: Boolean): Set<Int> =
        subs.filter { it.left == left }.flatMap { sub -> sub.parts.filter { it.symbol == element }.map { it.state } }.sorted().toSet()

    // -- analysis -----------------------------------------------------------

    internal data class Transition(val element: String, val from: Int, val to: Int) {
        // True for oxidation; transitions with equal states are never created, because froms
        // filter out the target state.
        val up get() = to > from
    }

    /**
     * Wraps one term of the scheme; parts is empty when the states are unknown, so the state-aware
     * atoms overload then returns 0 for everything.
     */
    internal class Sub(val index: Int, val term: SchemeTerm) {
        val pieces: List<Piece> = term.formula.tokens.map { if (it.subscript) Piece.Sub(it.text) else Piece.Plain(it.text) }
        val plain: String = term.formula.tokens.joinToString("") { it.text }
        val oxidation: Oxidation = OxidationStates.of(term.formula)
        val parts: List<StatePart> = (oxidation as? Oxidation.Known)?.parts ?: emptyList()
        val left get() = term.left
        /**
         * Counts every atom of the element in the formula, whatever its state; the overload below
         * counts only atoms in the given state, which matters when one formula holds an element in
         * two states.
         */
        fun atoms(element: String): Int = term.formula.atoms[element] ?: 0
        fun atoms(element: String, state: Int): Int = parts.filter { it.symbol == element && it.state == state }.sumOf { it.atoms }
    }

    private sealed interface Analysis {
        data class Redox(val ox: Side, val red: Side) : Analysis
        data class Unsupported(val reason: String) : Analysis
        data object None : Analysis
    }

    /**
     * Thrown when seeded or derived coefficients contradict each other or the atom balance; it
     * never leaves this object.
     */
    private class Failed : Exception()

    /**
     * Holds all the transitions of one direction (oxidation or reduction), plus how they are tied
     * together: by one left substance in group, or by an atom split in split.
     */
    private class Side(
        val transitions: List<Transition>,
        /** The single left substance holding every changing element of this side, if there is one. */
        val group: Sub?,
        /** For one element going into several states: how many atoms go into each state. */
        val split: Map<Transition, Int>? = null,
    )

    /**
     * step returns the 1-based number of the caption it adds, and stage tags an equation with the
     * current caption count, so each stage belongs to the caption written just before it.
     */
    private class Steps {
        val captions = mutableListOf<String>()
        val equations = mutableListOf<EquationStage>()

        fun step(caption: String): Int {
            captions += caption
            return captions.size
        }

        fun stage(pieces: List<Piece>) {
            equations += EquationStage(pieces, captions.size)
        }
    }

    /**
     * Example: Cl with left states {0} and right states {−1, +5} gives appeared {−1, +5} and
     * vanished {0}; both appeared states become targets, giving the transitions 0→−1 and 0→+5.
     * Elements whose state sets match on both sides are skipped entirely.
     */
    private fun analyze(subs: List<Sub>, balance: Balance): Analysis {
        val elements = subs.flatMap { it.parts.map { part -> part.symbol } }.distinct()
        val transitions = mutableListOf<Transition>()
        for (element in elements) {
            val left = states(subs, element, true)
            val right = states(subs, element, false)
            if (left == right) continue
            val appeared = right - left
            val vanished = left - right
            // A new state on the right is a target; otherwise the only state on the right is.
            val targets = if (appeared.isNotEmpty()) {
                appeared
            } else {
                // With no new state on the right, the target is clear only if the right side holds
                // a single state.
                if (right.size != 1) return Analysis.Unsupported("Не понять, во что переходит $element: ${changes(left)} слева и ${changes(right)} справа.")
                right
            }
            for (to in targets) {
                // Start states are chosen by preference: states that vanished, then the only left
                // state, then the nearest left states below and above the target. For example,
                // left {0, +2, +6} with a new +4 on the right gives +2 and +6.
                val froms = when {
                    vanished.isNotEmpty() -> vanished
                    left.size == 1 -> left
                    else -> listOfNotNull(left.filter { it < to }.maxOrNull(), left.filter { it > to }.minOrNull())
                }
                // Several starts feeding several targets cannot be paired, so such a scheme is
                // refused.
                if (froms.size > 1 && targets.size > 1) {
                    return Analysis.Unsupported("Не понять, во что переходит $element: ${changes(left)} слева и ${changes(right)} справа.")
                }
                for (from in froms.filter { it != to }) transitions += Transition(element, from, to)
            }
        }
        if (transitions.isEmpty()) return Analysis.None
        // When every change goes one way, the partner comes from a state kept on both sides.
        val mixed = transitions.any { it.up } && transitions.any { !it.up }
        if (!mixed) {
            val needUp = transitions.none { it.up }
            for (t in transitions.toList()) {
                val reused = states(subs, t.element, true).intersect(states(subs, t.element, false))
                val other = if (needUp) reused.filter { it < t.to }.maxOrNull() else reused.filter { it > t.to }.minOrNull()
                if (other != null) {
                    transitions += Transition(t.element, other, t.to)
                    break
                }
            }
        }
        val ox = transitions.filter { it.up }
        val red = transitions.filter { !it.up }
        // A scheme with no partner even after that search names the missing reducer or oxidizer.
        if (ox.isEmpty()) return Analysis.Unsupported("Степени окисления только понижаются (${list(red)}) — в схеме нет восстановителя, проверьте продукты.")
        if (red.isEmpty()) return Analysis.Unsupported("Степени окисления только повышаются (${list(ox)}) — в схеме нет окислителя, проверьте продукты.")
        if (ox.size > 1 && red.size > 1) return Analysis.Unsupported("И окисляются, и восстанавливаются сразу по нескольку элементов — ${list(ox + red)}. Инструмент такие схемы пока не разбирает.")
        // side returns null when the transitions of one direction cannot be grouped, which turns
        // into an Unsupported message.
        val oxSide = side(subs, ox, balance) ?: return several(ox, "Окисляются")
        val redSide = side(subs, red, balance) ?: return several(red, "Восстанавливаются")
        // An element split into several states must not also change the other way.
        if (oxSide.split != null && ox.first().element in red.map { it.element }) return several(ox + red, "Меняют степень")
        if (redSide.split != null && red.first().element in ox.map { it.element }) return several(ox + red, "Меняют степень")
        return Analysis.Redox(oxSide, redSide)
    }

    /** A side can only be described with one process when it is one transition, one element or one substance. */
    private fun side(subs: List<Sub>, transitions: List<Transition>, balance: Balance): Side? {
        // A single transition needs no grouping; several transitions must share one element (a
        // split) or all come from one left substance.
        if (transitions.size == 1) return Side(transitions, null)
        // One element going into several states at once.
        if (transitions.map { it.element }.distinct().size == 1) return split(subs, transitions, balance)
        // One element in several transitions alongside others can't be described.
        if (transitions.map { it.element }.distinct().size < transitions.size) return null
        // For each transition, this lists the left substances holding its start state. Every list
        // must be exactly the same one substance. For example, in FeS2, Fe +2→+3 and S −1→+4 both
        // start only there.
        val candidates = transitions.map { t -> subs.filter { it.left && it.atoms(t.element, t.from) > 0 } }
        val group = candidates.first().singleOrNull() ?: return null
        if (candidates.any { it != listOf(group) }) return null
        // The starting states must not remain on the right.
        if (transitions.any { t -> subs.any { !it.left && it.atoms(t.element, t.from) > 0 } }) return null
        return Side(transitions, group)
    }

    /**
     * One element going from a single state into several states at once.
     * How its atoms are divided between the states is taken from the unique atom balance.
     */
    private fun split(subs: List<Sub>, all: List<Transition>, balance: Balance): Side? {
        if (balance !is Balance.Unique) return null
        // All transitions must start from the same state.
        if (all.map { it.from }.distinct().size != 1) return null
        val element = all.first().element
        // Targets are ordered by the first right substance holding them; indexOfFirst gives −1
        // when none does, which sorts that target first.
        val transitions = all.sortedBy { t -> subs.indexOfFirst { !it.left && it.atoms(element, t.to) > 0 } }
        // No target state may already be present on the left.
        if (transitions.any { t -> subs.any { it.left && it.atoms(element, t.to) > 0 } }) return null
        // The atoms sent into each target state are the right coefficients times the atoms in that
        // state. For example, Cl2 + KOH → KCl + KClO3 + H2O balances as 3, 6, 5, 1, 3, which gives
        // 5 atoms to −1 and 1 atom to +5.
        val atoms = transitions.map { t -> subs.filter { !it.left }.sumOf { balance.coefficients[it.index] * it.atoms(element, t.to) }.toLong() }
        if (atoms.any { it <= 0 }) return null
        // Folding gcd from 0 yields the gcd of all the counts, so the shares are reduced to lowest
        // terms before the cap of 6 is checked.
        val common = atoms.fold(0L, ::gcd)
        val reduced = atoms.map { (it / common).toInt() }
        if (reduced.any { it > 6 }) return null
        return Side(transitions, null, transitions.zip(reduced).toMap())
    }

    /**
     * The message depends on whether the transitions involve one element (a split the electrons
     * cannot settle) or several elements coming from different substances.
     */
    private fun several(transitions: List<Transition>, verb: String): Analysis.Unsupported {
        val elements = transitions.map { it.element }.distinct()
        val reason = if (elements.size == 1) {
            "${elements.single()} переходит сразу в ${transitions.size} степени — ${list(transitions)}. Сколько атомов уходит в каждую, электронами не определить; инструмент такие схемы пока не разбирает."
        } else {
            "$verb сразу ${transitions.size} элемента — ${list(transitions)}, и не из одного вещества. Инструмент такие схемы пока не разбирает."
        }
        return Analysis.Unsupported(reason)
    }

    private fun changes(states: Set<Int>): String = states.joinToString(", ") { state(it) }

    /**
     * Groups transitions by element and joins the groups with commas and a final conjunction, so
     * that one element with two changes reads as one group.
     */
    private fun list(transitions: List<Transition>): String {
        val parts = transitions.groupBy { it.element }.map { (element, list) ->
            "$element (${list.joinToString(" и ") { "${state(it.from)} → ${state(it.to)}" }})"
        }
        return if (parts.size == 1) parts.single() else parts.dropLast(1).joinToString(", ") + " и " + parts.last()
    }

    /**
     * Positive states get a plus sign, negatives use the typographic minus rather than a hyphen,
     * and zero is left unsigned.
     */
    fun state(s: Int): String = when {
        s > 0 -> "+$s"
        s < 0 -> "−${-s}"
        else -> "0"
    }

    // -- construction -------------------------------------------------------

    private fun build(subs: List<Sub>, balance: Balance, redox: Analysis.Redox?, reason: String?): RedoxResult {
        val steps = Steps()
        val known = LinkedHashMap<Int, Ratio>()
        var halves = emptyList<HalfReaction>()
        var lcmText: String? = null
        var changingStep: Int? = null
        var halvesStep: Int? = null
        var multipliersStep: Int? = null
        var roles: List<Piece>? = null
        val transitions = redox?.let { it.ox.transitions + it.red.transitions }.orEmpty()

        // A coefficient may be seeded twice only with the same value.
        fun seed(sub: Sub, value: Ratio) {
            val before = known[sub.index]
            // Throwing here lets compute fall back to a build by atoms alone.
            if (before != null && before != value) throw Failed()
            known[sub.index] = value
        }

        val rule = "Расставляем степени окисления над всеми элементами: у простого вещества 0, сумма в соединении — 0."
        val statesKnown = subs.all { it.oxidation is Oxidation.Known }
        // The caption about states is written only when every substance has known states;
        // otherwise the first caption comes from the branch without redox.
        if (statesKnown) {
            steps.step(when {
                redox != null -> rule
                reason != null -> "$rule $reason Коэффициенты подбираем по атомам."
                else -> "$rule Ни один элемент их не меняет — реакция не окислительно-восстановительная, коэффициенты подбираем по атомам."
            })
        }
        if (redox != null) {
            val (oxSide, redSide) = redox
            val ox = oxSide.transitions.first()
            val red = redSide.transitions.first()
            // One element is both oxidized and reduced; its halves may share a start or end state.
            val sameElement = oxSide.group == null && redSide.group == null && ox.element == red.element
            val coincidence = sameElement && (ox.from == red.from || ox.to == red.to)

            // Parts of a changing element that keep their state on the right.
            val kept = transitions.flatMap { tr -> subs.filter { !it.left && it.atoms(tr.element, tr.from) > 0 }.map { tr.element to it } }
                .groupBy({ it.first }, { it.second })
            val keptText = kept.entries.joinToString(" ") { (element, holders) ->
                val from = transitions.first { it.element == element }.from
                "$element в ${names(holders.distinct())} остаётся ${state(from)} — эта часть не меняется."
            }
            changingStep = steps.step(
                (if (sameElement) {
                    "Степень окисления меняет только ${ox.element}: ${state(ox.from)} → ${state(ox.to)} и ${state(red.from)} → ${state(red.to)}."
                } else {
                    "Степень окисления меняют ${list(transitions)}."
                }) + (if (keptText.isEmpty()) "" else " $keptText")
            )

            fun sideOf(tr: Transition): Side = if (oxSide.transitions.contains(tr)) oxSide else redSide

            // How many atoms one half-reaction moves for this transition.
            fun count(tr: Transition): Int {
                if (coincidence) return 1
                sideOf(tr).group?.let { return it.atoms(tr.element, tr.from) }
                sideOf(tr).split?.let { return it.getValue(tr) }
                val simple = (sources(subs, tr) + targets(subs, tr)).firstOrNull { it.term.formula.atoms.keys == setOf(tr.element) }
                if (simple != null) {
                    val n = simple.atoms(tr.element)
                    return if (n <= 4) n else 1
                }
                // Sources count only if the start state is gone from the right, and targets only
                // if the end state is absent on the left.
                val from = if (subs.none { !it.left && it.atoms(tr.element, tr.from) > 0 }) sources(subs, tr) else emptyList()
                val to = if (subs.none { it.left && it.atoms(tr.element, tr.to) > 0 }) targets(subs, tr) else emptyList()
                val indices = from.map { it.atoms(tr.element, tr.from) } + to.map { it.atoms(tr.element, tr.to) }
                val whole = indices.fold(1L) { acc, value -> lcm(acc, value.toLong()) }
                return if (whole <= 4) whole.toInt() else 1
            }

            val counts = transitions.associateWith { count(it) }
            // Electrons equal the state change times the atom count, for example |3 − 6| × 2 = 6
            // for Cr.
            val electrons = transitions.associateWith { abs(it.to - it.from) * counts.getValue(it) }

            fun electronsOf(side: Side): Int = side.transitions.sumOf { electrons.getValue(it) }

            fun process(tr: Transition): String {
                val n = counts.getValue(tr)
                val who = if (n > 1) "$n ${atomsWord(n.toLong())} ${tr.element}" else tr.element
                val verb = if (tr.up) {
                    if (n > 1) "отдают" else "отдаёт"
                } else {
                    if (n > 1) "принимают" else "принимает"
                }
                return "$who (${state(tr.from)} → ${state(tr.to)}) $verb ${electrons.getValue(tr)} ${electronsWord(electrons.getValue(tr))}"
            }

            // Text for one side: a split lists every target and the atom shares taken from the
            // balance; a group names the substance and its total; otherwise the single transition
            // is described.
            fun describe(side: Side): String {
                side.split?.let { split ->
                    val first = side.transitions.first()
                    val up = first.up
                    val e = electronsOf(side)
                    val total = split.values.sum()
                    return "${first.element} (${state(first.from)}) переходит сразу в ${side.transitions.size} степени — " +
                        side.transitions.joinToString(", ") { process(it) } +
                        ". Сколько атомов уходит в каждую, электроны не скажут — это видно из баланса остальных атомов: " +
                        side.transitions.joinToString(" и ") { "${split.getValue(it)} в ${state(it.to)}" } +
                        ". Вместе $total ${atomsWord(total.toLong())} ${first.element} ${if (up) "отдают" else "принимают"} $e ${electronsWord(e)}"
                }
                val group = side.group ?: return process(side.transitions.single())
                val up = side.transitions.first().up
                val e = electronsOf(side)
                return "в ${group.plain} ${if (up) "окисляются" else "восстанавливаются"} сразу ${side.transitions.size} элемента — " +
                    side.transitions.joinToString(", ") { process(it) } +
                    "; всего ${group.plain} ${if (up) "отдаёт" else "принимает"} $e ${electronsWord(e)}"
            }

            val reducers = oxSide.transitions.flatMap { sources(subs, it) }.distinct()
            val oxidizers = redSide.transitions.flatMap { sources(subs, it) }.distinct()
            halvesStep = steps.step(
                "Окисление: ${describe(oxSide)}, восстановитель — ${names(reducers)}. " +
                    "Восстановление: ${describe(redSide)}, окислитель — ${names(oxidizers)}."
            )

            val eOx = electronsOf(oxSide)
            val eRed = electronsOf(redSide)
            // Example: eOx 2 and eRed 5 give lcm 10, so the multiplier is 5 for oxidation and 2
            // for reduction. Side has no equals override, so the map keys are the two side objects
            // themselves.
            val l = lcm(eOx.toLong(), eRed.toLong()).toInt()
            val multiplier = mapOf(oxSide to l / eOx, redSide to l / eRed)
            lcmText = "НОК($eOx, $eRed) = $l"
            multipliersStep = steps.step(
                if (eOx == eRed) {
                    "Отдано и принято поровну — по $eOx ${electronsWord(eOx)}: множители по 1."
                } else {
                    "НОК чисел $eOx и $eRed — $l: множитель ${l / eOx} у окисления, ${l / eRed} у восстановления."
                }
            )

            // Each side gives one half-reaction line per transition. Split and group sides also
            // get a combined line, and only that line carries the multiplier and the role text.
            halves = listOf(oxSide, redSide).flatMap { side ->
                val up = side.transitions.first().up
                val role = if (up) "окисление, восстановитель — ${names(reducers)}"
                    else "восстановление, окислитель — ${names(oxidizers)}"
                val stages = side.transitions.map { tr ->
                    val n = counts.getValue(tr)
                    atom(subs, tr.element, tr.from, n, true) + loss(up, electrons.getValue(tr)) + Piece.Plain(" → ") + atom(subs, tr.element, tr.to, n, false)
                }
                val group = side.group
                val divided = side.split
                when {
                    divided != null -> {
                        // All atoms of the element in one line, divided between the target states.
                        val firstTransition = side.transitions.first()
                        val molecule = atom(subs, firstTransition.element, firstTransition.from, divided.values.sum(), true) +
                            loss(up, electronsOf(side)) + Piece.Plain(" → ")
                        val result = side.transitions.flatMapIndexed { i, tr ->
                            (if (i > 0) listOf(Piece.Plain(" + ")) else emptyList()) + atom(subs, tr.element, tr.to, divided.getValue(tr), false)
                        }
                        stages.map { HalfReaction(it, null, "") } + HalfReaction(molecule + result, multiplier.getValue(side), role)
                    }
                    group == null -> listOf(HalfReaction(stages.single(), multiplier.getValue(side), role))
                    else -> stages.map { HalfReaction(it, null, "") } +
                        HalfReaction(group.pieces + loss(up, electronsOf(side)), multiplier.getValue(side), role)
                }
            }

            // Carry the multipliers into the equation where a state sits in a single substance.
            val moved = transitions.associateWith { (multiplier.getValue(sideOf(it)) * counts.getValue(it)).toLong() }
            val waiting = mutableListOf<Pair<List<Sub>, String>>()
            for ((el, s) in transitions.map { it.element to it.from }.distinct()) {
                val lefts = subs.filter { it.left && it.atoms(el, s) > 0 }
                val rights = subs.filter { !it.left && it.atoms(el, s) > 0 }
                val total = transitions.filter { it.element == el && it.from == s }.sumOf { moved.getValue(it) }
                if (rights.isEmpty() && lefts.size == 1) {
                    seed(lefts.single(), Ratio.of(total, lefts.single().atoms(el, s).toLong()))
                    continue
                }
                // A start state that also sits on the right cannot fix the left coefficient here.
                // Its note is printed only if none of those left substances gets seeded later.
                if (rights.isNotEmpty()) waiting += lefts to "${names(lefts)} пока без коэффициента: $el ${state(s)} есть и в ${names(rights)}."
            }
            // Target states seed their single right holder the same way, provided the state is
            // absent on the left; seed throws if this disagrees with an earlier value.
            for ((el, t) in transitions.map { it.element to it.to }.distinct()) {
                val rights = subs.filter { !it.left && it.atoms(el, t) > 0 }
                val lefts = subs.any { it.left && it.atoms(el, t) > 0 }
                val total = transitions.filter { it.element == el && it.to == t }.sumOf { moved.getValue(it) }
                if (!lefts && rights.size == 1) seed(rights.single(), Ratio.of(total, rights.single().atoms(el, t).toLong()))
            }
            // Nothing seeded means the electron balance fixed nothing, so the build fails and
            // compute retries by atoms.
            if (known.isEmpty()) throw Failed()
            val given = known.entries.joinToString(", ") { (s, k) -> "${subs[s].plain} — ${k.text()}" }
            val still = waiting.filter { (lefts, _) -> lefts.none { known.containsKey(it.index) } }
            steps.step("Переносим множители в уравнение: $given.${still.joinToString("") { " ${it.second}" }}")
            steps.stage(equation(subs, known))
            roles = roles(oxSide.transitions, redSide.transitions, reducers, oxidizers)
        } else {
            // Without an electron balance, start from the most complex substance.
            val seedSub = subs.maxBy { it.term.formula.atoms.values.sum() }
            known[seedSub.index] = Ratio.of(1)
            val feed = if (!statesKnown && reason != null) "$reason Подбираем коэффициенты по атомам. " else ""
            steps.step("${feed}Начинаем с самого сложного вещества — ${seedSub.plain}: ставим перед ним 1.")
            steps.stage(equation(subs, known))
        }

        // derive returns only when every substance has a coefficient, so the getValue calls below
        // find all indices.
        derive(subs, known, balance, steps)

        // Bring the coefficients to the smallest whole numbers.
        val scale = known.values.fold(1L) { acc, k -> lcm(acc, k.den) }
        val nums = subs.indices.map { known.getValue(it).times(scale).num }
        val cut = nums.fold(0L, ::gcd)
        val integer = nums.map { it / cut }
        if (scale > 1L || cut > 1L) {
            steps.step(
                if (cut == 1L) "Коэффициенты дробные — умножаем все на $scale."
                else if (scale == 1L) "Все коэффициенты делятся на $cut — сокращаем."
                else "Коэффициенты дробные — умножаем все на $scale и сокращаем на $cut."
            )
            steps.stage(equation(subs, integer.withIndex().associate { (s, k) -> s to Ratio.of(k) }))
        }

        val ints = integer.map { it.toInt() }
        // A result that does not balance, or differs from a unique atom balance, is rejected, even
        // though derive produced it.
        if (!SchemeParser.balanced(subs.map { it.term }, ints)) throw Failed()
        if (balance is Balance.Unique && balance.coefficients != ints) throw Failed()

        run {
            val atoms = order(subs)
            // Oxygen is checked when present; otherwise the last element in order is used, which
            // is hydrogen if the scheme has any.
            val el = if ("O" in atoms) "O" else atoms.last()
            val total = subs.filter { it.left }.sumOf { integer[it.index] * it.atoms(el) }
            // The right total is printed equal to the left because the balanced check above has
            // already passed.
            steps.step("Проверяем по $el: слева $total ${atomsWord(total)}, справа $total — сходится.")
        }

        val answer = equation(subs, integer.withIndex().associate { (s, k) -> s to Ratio.of(k) })
        steps.stage(answer)

        // Compare with the coefficients written in the input, if any were.
        val written = subs.map { it.term.written }
        val note = if (written.all { it == null }) {
            null
        } else {
            // An unwritten coefficient counts as 1 when comparing, so a scheme with only some
            // numbers written is still judged as a whole.
            val w = written.map { it ?: 1 }
            if (w == ints) "Коэффициенты в вашей записи верны." else "В вашей записи коэффициенты другие — сверьте с решением."
        }

        // Cells mark the changing states only for a redox result; without known states there is no
        // annotated scheme at all.
        val scheme = if (!statesKnown) null else subs.map { SchemeSubstance(cells(it, if (redox == null) emptyList() else transitions), it.left) }
        return RedoxResult.Done(
            RedoxLayout(
                scheme,
                changingStep,
                halves,
                halvesStep,
                lcmText,
                multipliersStep,
                steps.equations,
                steps.captions,
                answer,
                roles,
                note,
            )
        )
    }

    /**
     * Fills in the remaining coefficients element by element, each time taking an element
     * found in exactly one substance without a coefficient. When no such element is left,
     * the rest are taken from the unique atom balance.
     */
    private fun derive(subs: List<Sub>, known: MutableMap<Int, Ratio>, balance: Balance, steps: Steps) {
        // Each pass takes the first element, in order, held by exactly one unknown substance. Its
        // coefficient is (far − near) / atoms, where far sums the known substances on the other
        // side and near those on its own side. Example: far 8, near 0 and 2 atoms give 4. A zero
        // or negative value throws Failed.
        val elements = order(subs)
        while (known.size < subs.size) {
            var match: Pair<String, Sub>? = null
            for (element in elements) {
                val sub = subs.filter { it.index !in known && it.atoms(element) > 0 }.singleOrNull()
                if (sub != null) { match = element to sub; break }
            }
            val pick = match
            if (pick == null) {
                if (balance !is Balance.Unique) throw Failed()
                val ratios = balance.coefficients
                // The unique balance is scaled so that it matches the first known coefficient, and
                // every other known value must agree with that scale before the rest are filled
                // in.
                val (seen, k) = known.entries.first()
                val scale = k / Ratio.of(ratios[seen].toLong())
                if (known.any { (s, v) -> v != scale * ratios[s].toLong() }) throw Failed()
                val rest = subs.filter { it.index !in known }
                rest.forEach { known[it.index] = scale * ratios[it.index].toLong() }
                steps.step(
                    "Дальше по одному элементу не выходит: каждый оставшийся стоит в двух веществах без коэффициента. " +
                        "Решаем баланс всех атомов сразу: ${rest.joinToString(", ") { "${it.plain} — ${known.getValue(it.index).text()}" }}."
                )
                steps.stage(equation(subs, known))
                return
            }
            val (el, sub) = pick
            val played = subs.filter { it.index in known && it.left != sub.left && it.atoms(el) > 0 }
            val already = subs.filter { it.index in known && it.left == sub.left && it.atoms(el) > 0 }
            // Coefficient 1 is shown as the bare atom count and a single atom as the bare
            // coefficient, so the caption reads like hand arithmetic.
            val given = played.map { s -> val k = known.getValue(s.index); val n = s.atoms(el); if (k == Ratio.of(1)) "$n" else if (n == 1) k.text() else "${k.text()} · $n" }
            val far = played.fold(Ratio.of(0)) { acc, s -> acc + known.getValue(s.index) * s.atoms(el).toLong() }
            val near = already.fold(Ratio.of(0)) { acc, s -> acc + known.getValue(s.index) * s.atoms(el).toLong() }
            val value = (far - near) / Ratio.of(sub.atoms(el).toLong())
            if (value.num <= 0L) throw Failed()
            known[sub.index] = value
            val opposite = if (sub.left) "справа" else "слева"
            val mine = if (sub.left) "слева" else "справа"
            val sum = if (given.size == 1 && given.single() == far.text()) far.text() else "${given.joinToString(" + ")} = ${far.text()}"
            val rhs = if (near.num == 0L) "" else ", $mine уже ${near.text()}"
            val answer = if (sub.atoms(el) == 1) "перед ${sub.plain} ставим ${value.text()}" else "в ${sub.plain} их ${sub.atoms(el)}, ставим ${value.text()}"
            steps.step("Атомов $el $opposite $sum$rhs — $answer.")
            steps.stage(equation(subs, known))
        }
    }

    /** Elements in the order they are balanced: hydrogen and oxygen last. */
    private fun order(subs: List<Sub>): List<String> =
        subs.flatMap { it.term.formula.atoms.keys }.distinct().sortedBy {
            when (it) {
                "H" -> 1
                "O" -> 2
                else -> 0
            }
        }

    /** The scheme with the known coefficients written in front of the substances. */
    private fun equation(subs: List<Sub>, k: Map<Int, Ratio>): List<Piece> = buildList {
        // The separator is an arrow where the side changes from the previous substance and a plus
        // otherwise; a coefficient of 1 or an unknown one is left out.
        subs.forEach { s ->
            if (s.index > 0) add(Piece.Plain(if (s.left == subs[s.index - 1].left) " + " else " → "))
            k[s.index]?.let { v -> if (v != Ratio.of(1)) add(Piece.Plain(v.text())) }
            addAll(s.pieces)
        }
    }

    /**
     * A state-0 element that forms a simple substance on that side with exactly count atoms is
     * drawn as a molecule with a subscript. Other counts above 1 are drawn as a prefix, such as
     * 2Cr with the state as a superscript.
     */
    private fun atom(subs: List<Sub>, element: String, state: Int, count: Int, left: Boolean): List<Piece> {
        val simple = state == 0 && count > 1 && subs.any { it.left == left && it.term.formula.atoms == mapOf(element to count) }
        return when {
            simple -> listOf(Piece.Plain(element), Piece.Sub(count.toString()), Piece.Sup(state(state)))
            count > 1 -> listOf(Piece.Plain("$count$element"), Piece.Sup(state(state)))
            else -> listOf(Piece.Plain(element), Piece.Sup(state(state)))
        }
    }

    /**
     * Identical reducer and oxidizer lists mean the same substances play both roles. Only when a
     * single element starts from a single shared state is it called both at once; otherwise each
     * role gets its own marked states.
     */
    private fun roles(ox: List<Transition>, red: List<Transition>, reducers: List<Sub>, oxidizers: List<Sub>): List<Piece> {
        // The changing states in brackets, each element and start state once.
        fun mark(transitions: List<Transition>): List<Piece> {
            val unique = transitions.distinctBy { it.element to it.from }
            return listOf<Piece>(Piece.Plain(" (")) +
                unique.flatMapIndexed { i, tr ->
                    listOfNotNull<Piece>(if (i > 0) Piece.Plain(", ") else null, Piece.Plain(tr.element), Piece.Sup(state(tr.from)))
                } + Piece.Plain(")")
        }

        fun join(list: List<Sub>): List<Piece> = list.flatMapIndexed { i, s ->
            (if (i > 0) listOf<Piece>(Piece.Plain(", ")) else emptyList()) + s.pieces
        }

        if (reducers.map { it.index } == oxidizers.map { it.index }) {
            return if (ox.size == 1 && red.size == 1 && ox.single().element == red.single().element && ox.single().from == red.single().from) {
                join(reducers) + Piece.Plain(" — и окислитель, и восстановитель") + mark(ox)
            } else {
                join(reducers) + Piece.Plain(" — окислитель") + mark(red) + Piece.Plain(" и восстановитель") + mark(ox)
            }
        }
        return listOf<Piece>(Piece.Plain("Окислитель — ")) + join(oxidizers) + mark(red) +
            Piece.Plain(", восстановитель — ") + join(reducers) + mark(ox)
    }

    /**
     * marks lines up with the formula tokens. Subscript tokens are appended to the previous cell,
     * and a cell is marked as changing when the token matches a transition's start state on the
     * left or its end state on the right.
     */
    private fun cells(s: Sub, transitions: List<Transition>): List<SchemeCell> {
        val marks = (s.oxidation as Oxidation.Known).tokens
        val out = mutableListOf<SchemeCell>()
        s.term.formula.tokens.forEachIndexed { i, t ->
            val mark = marks[i]
            // Subscripts join the cell of the symbol before them.
            if (t.subscript && out.isNotEmpty()) {
                val last = out.last()
                out[out.lastIndex] = last.copy(last.pieces + Piece.Sub(t.text))
                return@forEachIndexed
            }
            if (mark != null) {
                val changing = transitions.any { tr ->
                    tr.element == t.text && (if (s.left) tr.from == mark else tr.to == mark)
                }
                out += SchemeCell(listOf(Piece.Plain(t.text)), state(mark), changing)
                return@forEachIndexed
            }
            out += SchemeCell(listOf(Piece.Plain(t.text)), null, false)
        }
        return out
    }

    /**
     * Joins names with commas and a final conjunction; an empty list gives an empty string.
     */
    private fun names(list: List<Sub>): String = when (list.size) {
        0 -> ""
        1 -> list.single().plain
        else -> list.dropLast(1).joinToString(", ") { it.plain } + " и " + list.last().plain
    }

    private fun electronsWord(n: Int): String = plural(n, "электрон", "электрона", "электронов")

    private fun atomsWord(n: Long): String = plural(n.toInt(), "атом", "атома", "атомов")

    /**
     * Russian plural forms: endings 11–14 take the many form, a last digit of 1 takes one, and 2–4
     * take few. For example, 21 → one, 12 → many, 23 → few.
     */
    private fun plural(n: Int, one: String, few: String, many: String): String {
        val tens = n % 100
        val last = n % 10
        return if (tens in 11..14) many else if (last == 1) one else if (last in 2..4) few else many
    }

    /**
     * Euclid's algorithm with abs, so the result is non-negative; gcd(x, 0) is |x|, which makes 0
     * the neutral start for folds.
     */
    internal fun gcd(a: Long, b: Long): Long = if (b == 0L) abs(a) else gcd(b, a % b)

    /**
     * Dividing before multiplying keeps the intermediate value smaller.
     */
    internal fun lcm(a: Long, b: Long): Long = a / gcd(a, b) * b

    /**
     * Oxidation writes the electrons as given away (minus) and reduction as taken (plus), with the
     * electron charge as a superscript.
     */
    private fun loss(up: Boolean, electrons: Int): List<Piece> = listOf(
        Piece.Plain(if (up) " − ${electrons}e" else " + ${electrons}e"),
        Piece.Sup("−"),
    )

    /**
     * Left substances holding the transition's start state, used as the reducer or oxidizer names
     * and as the sources for counting atoms.
     */
    private fun sources(subs: List<Sub>, t: Transition): List<Sub> =
        subs.filter { it.left && it.atoms(t.element, t.from) > 0 }

    /**
     * Right substances holding the transition's end state; count uses them for simple substances
     * and formula indices.
     */
    private fun targets(subs: List<Sub>, t: Transition): List<Sub> =
        subs.filter { !it.left && it.atoms(t.element, t.to) > 0 }
}
