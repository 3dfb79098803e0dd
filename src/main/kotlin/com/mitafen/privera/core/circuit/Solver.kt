/*
 * Solves a resistor circuit with exact fractions and records every step as captioned formula
 * lines. run checks and parses the resistances and the optional known value, then reduce works out
 * each group's resistance from the bottom up. When a voltage or current is given, ohm applies it
 * at one part, climb carries it up to the root, descend spreads it down to every part, and check
 * adds up the root's children. The maps r, i and u, keyed by part id, are shared by all stages,
 * and later stages read them with getValue, so the order of calls in run matters.
 */
package com.mitafen.privera.core.circuit

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/**
 * Every call appends to lines, captions and the maps, so a second run on the same instance would
 * repeat all steps.
 */
internal class Solver(val input: CircuitInput) {
    val circuit = input.circuit
    val root = circuit.root
    val lines = mutableListOf<FormulaLine>()
    val captions = mutableListOf<String>()
    /**
     * Resistance, current and voltage by part id; i and u stay empty when no known value is given.
     */
    val r = mutableMapOf<Int, Fraction>()
    val i = mutableMapOf<Int, Fraction>()
    val u = mutableMapOf<Int, Fraction>()

    /**
     * The caption is added first, so captions.size is this step's 1-based number, and every row is
     * tagged with it; for example, both rows of the third step get 3.
     */
    fun step(caption: String, vararg rows: List<Piece>) {
        captions += caption
        rows.forEach { lines += FormulaLine(it, captions.size) }
    }

    /**
     * The root group is named by the bare letter, and any other part gets its indices from the
     * circuit as a subscript.
     */
    fun name(letter: String, part: Part): List<Piece> =
        if (part === root && part is Group) listOf(Piece.Plain(letter))
        else listOf(Piece.Plain(letter), Piece.Sub(circuit.indices(part).joinToString("")))

    fun plain(text: String) = listOf(Piece.Plain(text))

    /**
     * Inexact values show the inline fraction and then the table approximation; the table text's
     * "≈ " prefix is stripped so that it is not printed twice.
     */
    fun eq(value: Fraction, unit: String): List<Piece> {
        val exact = exactText(value)
        return plain(
            if (exact != null) " = $exact $unit"
            else " = ${inlineText(value)} ≈ ${tableText(value).removePrefix("≈ ")} $unit"
        )
    }

    /**
     * The separator goes only between parts, and an empty list gives an empty result.
     */
    fun join(parts: List<List<Piece>>, separator: String): List<Piece> =
        parts.flatMapIndexed { i, p -> if (i == 0) p else plain(separator) + p }

    /** Reciprocal as text: "1/value" when the value is exact, otherwise the flipped fraction "den/num". */
    fun reciprocal(f: Fraction): String =
        if (exactText(f) != null) "1/${inlineText(f)}" else "${f.den}/${f.num}"

    /** An operand of the product/sum step: bare when exact, bracketed otherwise. */
    fun op(f: Fraction): String =
        if (exactText(f) != null) inlineText(f) else "(${inlineText(f)})"

    // ---- Stage 1: bottom-up reduction ----

    fun reduce(part: Part) {
        // A resistor gets no step here, because run has already put its value in r.
        if (part !is Group) return
        // Children are reduced first so that their r entries exist for the getValue calls below.
        part.parts.forEach(::reduce)
        val rs = part.parts.map { r.getValue(it.id) }
        val n = part.parts.size
        // The "same" shortcut needs at least three equal parts; two equal parallel parts still use
        // the product-over-sum formula, and two equal series parts use the plain sum.
        val same = n >= 3 && rs.all { it == rs[0] }
        val first = part.parts[0]
        val resistance = if (!part.parallel) {
            // Series example: 2, 3 and 5 Ω give 10 Ω; with three 4 Ω parts the shortcut shows 3 ·
            // 4 = 12 Ω.
            val sum = rs.reduce(Fraction::plus)
            if (same) step(
                "Одинаковые проводники последовательно: сопротивление одного умножаем на их число",
                name("R", part) + plain(" = $n") + name("R", first) +
                    plain(" = $n · ${op(rs[0])}") + eq(sum, "Ом")
            ) else step(
                "Последовательное соединение: сопротивления складываются",
                name("R", part) + plain(" = ") +
                    join(part.parts.map { name("R", it) }, " + ") +
                    plain(" = ${rs.joinToString(" + ") { inlineText(it) }}") + eq(sum, "Ом")
            )
            sum
        } else {
            // The total is always found through reciprocals, even when the displayed formula is
            // product over sum; for example, 3 and 6 Ω give 1/3 + 1/6 = 1/2, so 2 Ω.
            val reciprocals = rs.map { Fraction.ONE / it }
            val sum = reciprocals.reduce(Fraction::plus)
            val total = Fraction.ONE / sum
            when {
                same -> step(
                    "Одинаковые проводники параллельно: сопротивление одного делим на их число",
                    name("R", part) + plain(" = ") + name("R", first) +
                        plain(" / $n = ${op(rs[0])} / $n") + eq(total, "Ом")
                )
                // For 3 and 6 Ω this shows 3 · 6 / (3 + 6) = 2 Ω, which matches the reciprocal
                // total above.
                n == 2 -> step(
                    "Два проводника параллельно: произведение сопротивлений делим на их сумму",
                    name("R", part) + plain(" = ") + name("R", part.parts[0]) +
                        plain(" · ") + name("R", part.parts[1]) + plain(" / (") +
                        name("R", part.parts[0]) + plain(" + ") + name("R", part.parts[1]) + plain(")"),
                    plain("= ${op(rs[0])} · ${op(rs[1])} / (${inlineText(rs[0])} + ${inlineText(rs[1])})") +
                        eq(total, "Ом")
                )
                else -> step(
                    "Параллельное соединение: складываем величины, обратные сопротивлениям",
                    plain("1 / ") + name("R", part) + plain(" = ") +
                        join(part.parts.map { plain("1 / ") + name("R", it) }, " + "),
                    plain(
                        "= ${rs.joinToString(" + ") { reciprocal(it) }} = ${inlineText(sum)}"
                    ),
                    name("R", part) + plain(" = 1 / ${op(sum)}") + eq(total, "Ом")
                )
            }
            total
        }
        // Storing the value here is what lets the parent's reduce read it.
        r[part.id] = resistance
    }

    // ---- Stage 2: the anchor and back-substitution ----

    fun ohm(target: Part, known: Known, value: Fraction) {
        // The target's resistance must already be in r, so reduce has to run before this.
        val rt = r.getValue(target.id)
        // A given voltage yields the current U/R, and any other known yields the voltage I·R; for
        // example, 12 V on 4 Ω gives 3 A.
        if (known == Known.VOLTAGE) {
            u[target.id] = value
            i[target.id] = value / rt
            step(
                "Закон Ома для участка: сила тока равна напряжению, делённому на сопротивление",
                name("I", target) + plain(" = ") + name("U", target) + plain(" / ") + name("R", target) +
                    plain(" = ${op(value)} / ${op(rt)}") + eq(value / rt, "А")
            )
        } else {
            i[target.id] = value
            u[target.id] = value * rt
            step(
                "Закон Ома для участка: напряжение равно силе тока, умноженной на сопротивление",
                name("U", target) + plain(" = ") + name("I", target) + plain(" · ") + name("R", target) +
                    plain(" = ${op(value)} · ${op(rt)}") + eq(value * rt, "В")
            )
        }
    }

    /** Carries current and voltage from a part up through its parents to the root. */
    fun climb(from: Part) {
        // Starts at the part where the known value was applied and moves up one parent per pass.
        var child = from
        while (true) {
            // parentOf returns null at the root, which ends the climb.
            val parent = circuit.parentOf(child.id) ?: return
            val rp = r.getValue(parent.id)
            // A series parent carries its child's current, and a parallel parent shares its
            // child's voltage; for example, 2 A in a 5 Ω series group gives 10 V.
            if (!parent.parallel) {
                val current = i.getValue(child.id)
                i[parent.id] = current
                u[parent.id] = current * rp
                step(
                    "Последовательное соединение: сила тока везде одна, напряжение всего участка — по закону Ома",
                    name("I", parent) + plain(" = ") + name("I", child) + eq(current, "А"),
                    name("U", parent) + plain(" = ") + name("I", parent) + plain(" · ") + name("R", parent) +
                        plain(" = ${op(current)} · ${op(rp)}") + eq(current * rp, "В")
                )
            } else {
                val voltage = u.getValue(child.id)
                u[parent.id] = voltage
                i[parent.id] = voltage / rp
                step(
                    "Параллельное соединение: напряжение на ветвях одно, ток всего участка — по закону Ома",
                    name("U", parent) + plain(" = ") + name("U", child) + eq(voltage, "В"),
                    name("I", parent) + plain(" = ") + name("U", parent) + plain(" / ") + name("R", parent) +
                        plain(" = ${op(voltage)} / ${op(rp)}") + eq(voltage / rp, "А")
                )
            }
            child = parent
        }
    }

    /** Spreads current and voltage from a composite part to its children. */
    fun descend(part: Part) {
        if (part !is Group) return
        // Parts on the climb path already have both i and u, because ohm and climb always set them
        // together, so they are skipped and no step is written twice.
        val missing = part.parts.filter { it.id !in i }
        // If every child is already known, no step is written, but the recursion below still runs.
        if (missing.isNotEmpty()) {
            if (!part.parallel) {
                // The part's own values exist because descend starts at the root after climb and
                // fills each level before recursing.
                val current = i.getValue(part.id)
                val rows = mutableListOf(
                    join(missing.map { name("I", it) }, " = ") +
                        plain(" = ") + name("I", part) + eq(current, "А")
                )
                for (c in missing) {
                    val rc = r.getValue(c.id)
                    i[c.id] = current
                    u[c.id] = current * rc
                    rows += name("U", c) + plain(" = ") + name("I", c) + plain(" · ") + name("R", c) +
                        plain(" = ${op(current)} · ${op(rc)}") + eq(current * rc, "В")
                }
                step(
                    "Последовательное соединение: ток в каждом проводнике тот же, напряжение на нём — по закону Ома",
                    *rows.toTypedArray()
                )
            } else {
                val voltage = u.getValue(part.id)
                val rows = mutableListOf(
                    join(missing.map { name("U", it) }, " = ") +
                        plain(" = ") + name("U", part) + eq(voltage, "В")
                )
                for (c in missing) {
                    val rc = r.getValue(c.id)
                    u[c.id] = voltage
                    i[c.id] = voltage / rc
                    rows += name("I", c) + plain(" = ") + name("U", c) + plain(" / ") + name("R", c) +
                        plain(" = ${op(voltage)} / ${op(rc)}") + eq(voltage / rc, "А")
                }
                step(
                    "Параллельное соединение: напряжение на каждой ветви то же, ток в ней — по закону Ома",
                    *rows.toTypedArray()
                )
            }
        }
        // Children are handled only after their own values are stored, which keeps the traversal
        // top-down.
        part.parts.forEach(::descend)
    }

    /** Σ of the children equals the total, on the quantity that is conserved. */
    fun check() {
        // A root that is a single resistor has nothing to sum.
        if (root !is Group) return
        // Currents add across parallel branches and voltages add along a series chain; for
        // example, branches of 2 A and 3 A give 5 A.
        val isI = root.parallel
        val sym = if (isI) "I" else "U"
        val unit = if (isI) "А" else "В"
        val map = if (isI) i else u
        val values = root.parts.map { map.getValue(it.id) }
        step(
            if (isI) "Проверка: токи в ветвях в сумме дают общий ток"
            else "Проверка: напряжения на участках в сумме дают общее",
            join(root.parts.map { name(sym, it) }, " + ") +
                plain(" = ${values.joinToString(" + ") { inlineText(it) }}") +
                eq(map.getValue(root.id), unit) + plain(" = ") + name(sym, root)
        )
    }

    // ---- Layout for display ----

    fun row(name: List<Piece>, part: Part): CircuitRow {
        // Current and voltage are null when no known value was given, and power I·U is shown only
        // when both are present.
        val current = i[part.id]
        val voltage = u[part.id]
        return CircuitRow(
            name,
            tableText(r.getValue(part.id)),
            current?.let(::tableText),
            voltage?.let(::tableText),
            if (current != null && voltage != null) tableText(current * voltage) else null
        )
    }

    /**
     * Gives one row for each resistor, in circuit order, then a total row for the root.
     */
    fun layout(): CircuitLayout = CircuitLayout(
        lines,
        captions,
        circuit.resistors.map { row(name("R", it), it) },
        row(plain("Весь участок"), root)
    )

    fun run(): CircuitResult {
        // Blank fields are checked first so that a missing entry gets its own message before any
        // parsing.
        val blanks = circuit.resistors.filter { input.ohms[it.id].isNullOrBlank() }
        if (blanks.isNotEmpty()) {
            throw CircuitError("Впишите сопротивления всех резисторов")
        }
        for (resistor in circuit.resistors) {
            // A null from CircuitSolver.parse is reported as a CircuitError and stops the run.
            r[resistor.id] = CircuitSolver.parse(input.ohms.getValue(resistor.id)) ?: throw CircuitError(
                "Сопротивление — положительное число до миллиона, например 4 или 2,5"
            )
        }

        // Blank known text means no known value, whatever input.known says.
        val known = if (input.knownText.isBlank()) Known.NONE else input.known
        val knownValue = if (known == Known.NONE) null
        else (CircuitSolver.parse(input.knownText) ?: throw CircuitError(
            (if (known == Known.VOLTAGE) "Напряжение" else "Сила тока") +
                " — положительное число до миллиона, например 12 или 0,5"
        ))

        // This runs before the known-value stages, because ohm, climb and descend all read r.
        reduce(root)

        // knownValue is non-null whenever known is not NONE, since a failed parse has already
        // thrown.
        if (known != Known.NONE && knownValue != null) {
            // If no position is given, or find returns null, the known value applies to the whole
            // circuit.
            val target = input.knownAt?.let { circuit.find(it) } ?: root
            ohm(target, known, knownValue)
            climb(target)
            descend(root)
            check()
        } else if (root !is Group) {
            step(
                "Участок из одного резистора: его сопротивление и есть общее",
                name("R", root) + eq(r.getValue(root.id), "Ом")
            )
        }

        // Both branches end with the same layout, built from whatever the maps hold.
        return CircuitResult.Done(layout())
    }
}
