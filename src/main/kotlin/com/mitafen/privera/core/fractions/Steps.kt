/*
 * Builds a step-by-step worked solution for arithmetic on fractions and mixed numbers as a list of
 * captions, each with the token rows that belong to it. Each operation method (addSub, mulDiv,
 * reduceOnly) records its intermediate steps through step and returns the final answer as a token
 * list. addSub and mulDiv hand their combined fraction to finish for reduction and whole-part
 * extraction, while part and expand only format pieces of rows. The lines and captions lists are
 * shared and never cleared, so every call on an instance appends to the same solution, and
 * reduceOnly relies on captions still being empty to decide whether to add its "irreducible" note.
 */
package com.mitafen.privera.core.fractions

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.lcm

/** Строит пошаговое решение: каждый шаг — подпись-комментарий и её строки. */
class Steps {
    /**
     * Every row of every step, in order; each FracLine carries the number of the caption it
     * belongs to.
     */
    val lines = mutableListOf<FracLine>()
    /**
     * Step captions in order; the size of this list is also the running step number.
     */
    val captions = mutableListOf<String>()

    /**
     * Adds the caption first so that captions.size is its 1-based index, then tags each row with
     * that index; a step with no rows still adds a caption.
     */
    fun step(caption: String, vararg rows: List<Tok>) {
        captions.add(caption)
        for (row in rows) lines.add(FracLine(row, captions.size))
    }

    /** Сложение или вычитание: общий знаменатель, целые и дробные части отдельно. */
    fun addSub(a: Mixed, b: Mixed, op: FracOp): List<Tok> {
        // Whole values are compared, so a negative difference is rejected before any step is
        // recorded. This also means that if a borrow is needed later, a.whole is greater than
        // b.whole and wa stays at least 0 after subtracting 1.
        if (op == FracOp.SUB && a.value < b.value) {
            throw FracError("Уменьшаемое меньше вычитаемого — разность вышла бы отрицательной. Проверьте порядок чисел")
        }
        // A null here means the operand has no fractional part, and the later branches handle each
        // side being null on its own.
        var fa = if (a.hasFraction) Q(a.num, a.den) else null
        var fb = if (b.hasFraction) Q(b.num, b.den) else null

        // Знаменатели разные — сначала приводим дроби к общему знаменателю через НОК
        if (fa != null && fb != null && fa.d != fb.d) {
            // Example: for 1/4 and 1/6, l = 12, ka = 3 and kb = 2. A factor of 1 gets no expansion
            // row.
            val l = lcm(fa.d, fb.d)
            val ka = l / fa.d
            val kb = l / fb.d
            val rows = mutableListOf<List<Tok>>()
            if (ka != 1L) rows += expand(fa, ka)
            if (kb != 1L) rows += expand(fb, kb)
            step(
                "Знаменатели разные — приводим дроби к общему знаменателю НОК(${fa.d}; ${fb.d}) = $l. " +
                        "Дополнительные множители: $l : ${fa.d} = $ka и $l : ${fb.d} = $kb",
                *rows.toTypedArray()
            )
            // From here on, fa and fb share denominator l, which is what the numerator arithmetic
            // below assumes.
            fa = Q(fa.n * ka, l)
            fb = Q(fb.n * kb, l)
        }

        val word = if (op == FracOp.ADD) "Складываем" else "Вычитаем"
        val sign = " ${op.sign} "

        // Целых частей нет — действие только над дробями с общим знаменателем
        if (a.whole == 0L && b.whole == 0L && fa != null && fb != null) {
            val n = if (op == FracOp.ADD) fa.n + fb.n else fa.n - fb.n
            // The rewritten fractions are shown again only when reduction to the common
            // denominator changed one of them, so the row does not repeat identical terms.
            val head = a.toks() + t(sign) + b.toks() + t(" = ") + when {
                fa.d != a.den || fb.d != b.den ->
                    fa.toks() + t(sign) + fb.toks() + t(" = ")
                else -> emptyList()
            }
            step(
                "$word числители, знаменатель оставляем прежним",
                head + Tok.Frac("${fa.n}$sign${fb.n}", "${fa.d}") + t(" = ") +
                        Q(n, fa.d).toks()
            )
            // Example: 1/4 + 1/6 becomes 3/12 + 2/12, and finish receives 5/12.
            return finish(Q(n, fa.d))
        }

        // Смешанные числа — отдельно целые и дробные части
        var wa = a.whole
        if (op == FracOp.SUB) {
            // Дробь уменьшаемого меньше дроби вычитаемого — занимаем единицу у целой части
            val needBorrow = (fa?.value ?: Fraction.ZERO) < (fb?.value ?: Fraction.ZERO)
            if (needBorrow) {
                val d = fb!!.d
                val before = part(wa, fa)
                wa -= 1
                // A missing minuend fraction counts as 0, so the borrowed unit alone becomes d/d.
                fa = Q((fa?.n ?: 0L) + d, d)
                step(
                    "Дробная часть уменьшаемого меньше дробной части вычитаемого — занимаем единицу у целой части: 1 = $d/$d",
                    before + t(" = ") + part(wa, fa)
                )
            }
        }
        val w = if (op == FracOp.ADD) wa + b.whole else wa - b.whole
        // The denominator is taken from whichever side has a fraction (both are equal by now); 1
        // is used only when neither has one, and then nC is 0.
        val denC = fa?.d ?: fb?.d ?: 1L
        val nC = when {
            fa == null && fb == null -> 0L
            op == FracOp.ADD -> (fa?.n ?: 0L) + (fb?.n ?: 0L)
            else -> (fa?.n ?: 0L) - (fb?.n ?: 0L)
        }
        val fracPart: List<Tok> = when {
            fa != null && fb != null -> t("(") + fa.toks() + t(sign) + fb.toks() + t(")")
            fa != null -> fa.toks()
            fb != null -> fb.toks()
            else -> emptyList()
        }
        // Drops the parentheses when there is nothing to combine: only wa when b has no whole
        // part, or only b.whole when adding to a zero whole.
        val wholes = when {
            b.whole == 0L -> t("$wa")
            wa == 0L && op == FracOp.ADD -> t("${b.whole}")
            else -> t("($wa$sign${b.whole})")
        }
        step(
            "$word отдельно целые и отдельно дробные части",
            part(wa, fa) + t(sign) + part(b.whole, fb) + t(" = ") +
                    wholes + (if (fracPart.isEmpty()) emptyList<Tok>() else listOf(t(" + ")) + fracPart),
            t(" = ") + part(w, Q(nC, denC).takeIf { it.n != 0L })
        )

        // The fractional parts cancelled out exactly, for example 2 1/3 − 1 1/3, so the answer is
        // just the whole number w.
        if (nC == 0L) return listOf(t("$w"))

        // Сокращаем дробную часть и выделяем из неё целую, если она неправильная
        var f = Q(nC, denC)
        // The fractional part is reduced before the whole part is extracted, so the quotient and
        // remainder come from the smallest terms.
        val g = gcdOf(f.n, f.d)
        if (g > 1) {
            val reduced = Q(f.n / g, f.d / g)
            step(
                "Сокращаем дробную часть на НОД(${f.n}; ${f.d}) = $g",
                f.toks() + t(" = ") + Tok.Frac("${f.n} : $g", "${f.d} : $g") + t(" = ") +
                        reduced.value.toks()
            )
            f = reduced
        }
        var whole = w
        // Example: 1 3/4 + 2 3/4 gives w = 3 and 6/4, which reduces to 3/2. This gives q = 1 and r
        // = 1, so the answer is 4 1/2.
        if (f.n >= f.d) {
            val q = f.n / f.d
            val r = f.n % f.d
            whole += q
            step(
                "Дробная часть неправильная — выделяем из неё целую часть: " +
                        "${f.n} : ${f.d} = $q (остаток $r)",
                f.toks() + t(" = ") + part(q, Q(r, f.d).takeIf { r != 0L }),
                part(w, null) + t(" + ") + part(q, Q(r, f.d).takeIf { r != 0L }) +
                        t(" = ") + part(whole, Q(r, f.d).takeIf { r != 0L })
            )
            f = Q(r, f.d)
        }
        // A remainder of 0 leaves only the whole number.
        return part(whole, f.takeIf { it.n != 0L })
    }

    /** Запись домножения дроби на дополнительный множитель k. */
    fun expand(f: Q, k: Long): List<Tok> {
        // Shows f with both parts multiplied by k and then the multiplied result, for example 1/4
        // = 1·3 / 4·3 = 3/12.
        return f.toks() + t(" = ") +
                Tok.Frac("${f.n} · $k", "${f.d} · $k") + t(" = ") + Q(f.n * k, f.d * k).toks()
    }

    /** Целая часть и дробь: смешанное число, одна дробь или одно целое, если дроби нет. */
    fun part(whole: Long, f: Q?): List<Tok> = when {
        // A zero numerator is treated like no fraction, so the whole part is printed even when it
        // is 0.
        f == null || f.n == 0L -> listOf(t("$whole"))
        whole == 0L -> f.toks()
        else -> listOf(Tok.Mix(whole.toString(), f.n.toString(), f.d.toString()))
    }

    /** Умножение и деление: перевод в неправильные дроби, сокращение крест-накрест, перемножение. */
    fun mulDiv(a: Mixed, b: Mixed, op: FracOp): List<Tok> {
        // The zero check runs before any step is recorded, so a failed division leaves the
        // solution unchanged.
        if (op == FracOp.DIV && b.value.isZero) throw FracError("Делить на нуль нельзя")
        val notes = mutableListOf<List<Tok>>()
        var usedMixed = false
        var usedInteger = false
        // Collects an explanation row in notes only when the operand actually changes form. A
        // plain fraction is passed through without a note, and a zero integer becomes whole/1
        // silently.
        fun improper(x: Mixed): Q {
            return if (x.isMixed) {
                val f = Q(x.whole * x.den + x.num, x.den)
                usedMixed = true
                notes += x.toks() + t(" = ") +
                        Tok.Frac("${x.whole} · ${x.den} + ${x.num}", "${x.den}") + t(" = ") + f.toks()
                f
            } else if (x.hasFraction) Q(x.num, x.den)
            else if (x.den > 0L) Q(0L, x.den)
            else {
                val f = Q(x.whole, 1L)
                if (x.whole != 0L) {
                    usedInteger = true
                    notes += x.toks() + t(" = ") + f.toks()
                }
                f
            }
        }
        val p = improper(a)
        var q = improper(b)
        // The caption lists only the conversions that happened, joined by "; ", with the first
        // letter capitalised.
        if (notes.isNotEmpty()) {
            val why = listOfNotNull(
                if (usedMixed) "смешанные числа переводим в неправильные дроби" else null,
                if (usedInteger) "натуральное число записываем дробью со знаменателем 1" else null
            ).joinToString("; ").let { s -> s.replaceFirstChar { it.uppercase() } }
            step(why, *notes.toTypedArray())
        }

        var head = p.toks() + t(" · ") + q.toks()
        if (op == FracOp.DIV) {
            // The divisor's two parts are swapped; after this, only multiplication is handled.
            val inv = Q(q.d, q.n)
            step(
                "Деление заменяем умножением на дробь, обратную делителю",
                p.toks() + t(" : ") + q.toks() + t(" = ") +
                        p.toks() + t(" · ") + inv.toks()
            )
            q = inv
            // после замены дальше всегда умножение
            head = p.toks() + t(" · ") + q.toks()
        }
        // A zero first factor ends the work early, with no cross-cancellation or finish step.
        if (p.n == 0L) {
            step("Числитель равен нулю — произведение равно нулю", head + t(" = 0"))
            return listOf(t("0"))
        }

        // Сокращение крест-накрест — до перемножения
        val n = longArrayOf(p.n, q.n)
        val d = longArrayOf(p.d, q.d)
        val crossNotes = mutableListOf<String>()
        // All four numerator–denominator pairs are checked, including those within the same
        // fraction, and each pair sees values already divided by earlier pairs. Example: 4/9 · 3/8
        // cancels 4 with 8 by 4 and 3 with 9 by 3, giving 1/3 · 1/2.
        for (i in 0..1) for (j in 0..1) {
            val g = gcdOf(n[i], d[j])
            if (g > 1) {
                crossNotes += "${n[i]} и ${d[j]} — на $g"
                n[i] /= g; d[j] /= g
            }
        }
        // Cancelling first keeps the products small, but the product can still be reducible, so
        // finish checks it again.
        val prod = Q(n[0] * n[1], d[0] * d[1])
        step(
            "Перемножаем числители и знаменатели" +
                    (if (crossNotes.isEmpty()) "" else ", сокращая до умножения: " + crossNotes.joinToString(", ")),
            head + t(" = ") + Tok.Frac("${p.n} · ${q.n}", "${p.d} · ${q.d}") +
                    (if (crossNotes.isEmpty()) emptyList<Tok>()
                    else listOf(t(" = "), Tok.Frac("${n[0]} · ${n[1]}", "${d[0]} · ${d[1]}"))) +
                    t(" = ") + prod.value.toks()
        )
        return finish(prod)
    }

    /** Сокращение дроби и выделение целой части. */
    fun finish(f: Q): List<Tok> {
        // A zero numerator returns "0" without recording any step.
        if (f.n == 0L) return listOf(t("0"))
        var cur = f
        val g = gcdOf(cur.n, cur.d)
        if (g > 1) {
            val r = Q(cur.n / g, cur.d / g)
            step(
                "Сокращаем дробь на НОД(${cur.n}; ${cur.d}) = $g",
                cur.toks() + t(" = ") +
                        Tok.Frac("${cur.n} : $g", "${cur.d} : $g") + t(" = ") + r.value.toks()
            )
            cur = r
        }
        // After reduction, a numerator equal to the denominator only happens when the denominator
        // is 1, so the strict comparison covers every improper case that needs a step.
        if (cur.d != 1L && cur.n > cur.d) {
            step(
                "Дробь неправильная — выделяем целую часть: ${cur.n} : ${cur.d} = ${cur.n / cur.d} " +
                        "(остаток ${cur.n % cur.d})",
                cur.toks() + t(" = ") + cur.value.mixedToks()
            )
        }
        // The returned tokens are built from the reduced value whether or not an extraction step
        // was recorded.
        return cur.value.mixedToks()
    }

    /** Сокращение дроби или смешанного числа и выделение целой части из неправильной дробной части. */
    fun reduceOnly(x: Mixed): List<Tok> {
        if (!x.isMixed) {
            val f = Q(x.num, x.den)
            val r = finish(f)
            // An empty captions list means finish recorded nothing, so the fraction was already in
            // lowest terms and proper. On an instance that already has steps, this note is
            // skipped.
            if (captions.isEmpty()) {
                step(
                    "Дробь несократима: НОД(${f.n}; ${f.d}) = 1, и она правильная",
                    f.toks() + t(" = ") + r
                )
            }
            return r
        }
        var whole = x.whole
        var f = Q(x.num, x.den)
        val g = gcdOf(f.n, f.d)
        if (g > 1) {
            val r = Q(f.n / g, f.d / g)
            step(
                "Сокращаем дробную часть на НОД(${f.n}; ${f.d}) = $g",
                x.toks() + t(" = ") +
                        Tok.Mix("${x.whole}", "${f.n} : $g", "${f.d} : $g") +
                        t(" = ") + part(x.whole, r)
            )
            f = r
        }
        // Example: 2 6/4 reduces to 2 3/2, then 3 : 2 = 1 with remainder 1, so the result is 3
        // 1/2.
        if (f.n >= f.d) {
            val q = f.n / f.d
            val rem = f.n % f.d
            step(
                "Дробная часть неправильная — выделяем из неё целую часть: " +
                        "${f.n} : ${f.d} = $q (остаток $rem)",
                part(whole, f) + t(" = $whole + ") +
                        part(q, if (rem != 0L) Q(rem, f.d) else null) +
                        t(" = ") + part(whole + q, if (rem != 0L) Q(rem, f.d) else null)
            )
            whole += q
            f = Q(rem, f.d)
        }
        // The note is added only when no reduction or extraction step was recorded before it.
        if (captions.isEmpty()) {
            step(
                "Дробная часть несократима: НОД(${f.n}; ${f.d}) = 1",
                x.toks() + t(" = ") + part(whole, f)
            )
        }
        return part(whole, if (f.n != 0L) f else null)
    }
}
