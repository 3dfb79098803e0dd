package com.mitafen.privera.core.calculus

/** Асимптоты графика дробно-рациональной функции: вертикальные по
 * полюсам, а также частное и остаток от деления.
 *
 * [line] — частное, если его степень не выше 1 (горизонтальная или
 * наклонная асимптота), иначе null. */
internal class Asymptotes(
    /** Полюса (вертикальные асимптоты). */
    val poles: List<RealValue>,
    val quotient: Polynomial,
    val remainder: Polynomial,
) {
    /**
     * Degree 0 gives a horizontal asymptote and degree 1 an oblique one; higher degrees give none.
     */
    val line: Polynomial?
        get() = if (quotient.degree <= 1) quotient else null
}

const val ASYMPTOTES =
    "Вертикальная асимптота x = a — если вблизи a функция неограниченно растёт " +
        "по модулю; горизонтальная или наклонная — прямая, к которой график " +
        "приближается при x → ±∞"

/** Асимптоты: полюса, частное и остаток от деления числителя на знаменатель. */
internal fun RationalFunction.asymptotes(): Asymptotes {
    val (q, r) = num.divMod(den)
    return Asymptotes(distinctRoots(den), q, r)
}

/** "y = kx + b" — краткая запись прямой. */
fun lineText(p: Polynomial): String = "y = " + p.pieces().joinToString("") { it.text }

/** Нулевые знаменателя, не являющиеся полюсами — "выколотые" точки. */
fun Analysis.holes(): List<RealValue> = when {
    // After cancellation a polynomial has no poles, so every excluded point is a hole.
    fn.isPolynomial -> excluded
    else -> fn.asymptotes().poles.let { poles -> excluded.filter { e -> poles.none { same(it, e) } } }
}

/** Асимптоты графика; общее правило стоит в заголовке блока. */
fun Analysis.asymptoteSteps() {
    val s = step(ASYMPTOTES)
    // The polynomial case returns early, so asymptotes() is never called for it.
    if (fn.isPolynomial) {
        holes().forEach { h ->
            line(s, "${xIs(h)} — не асимптота: после сокращения f(x) = ", fn.pieces(), " там конечна")
        }
        line(s, "После сокращения f(x) = ", fn.pieces(), " — многочлен, асимптот нет")
        answer.add("Асимптот нет")
        return
    }
    val asym = fn.asymptotes()
    if (asym.poles.isEmpty())
        line(s, "Знаменатель не обращается в ноль — вертикальных асимптот нет")
    asym.poles.forEach { x ->
        line(s, xIs(x) + " — вертикальная асимптота: знаменатель обращается в ноль, числитель нет")
    }
    // Точки, выпавшие из области определения, но не ставшие полюсами после сокращения.
    holes().forEach { h ->
        line(s, "${xIs(h)} — не асимптота: после сокращения f(x) = ", fn.pieces(), " там конечна")
    }
    asym.line.let { l ->
        if (l == null) {
            line(s, "Степень числителя больше степени знаменателя на 2 и больше — " +
                "горизонтальной и наклонной асимптот нет")
        } else if (asym.quotient.isZero) {
            line(s, "Степень числителя меньше степени знаменателя: " +
                "f(x) → 0 при x → ±∞, поэтому y = 0 — горизонтальная асимптота")
        } else {
            val r = asym.remainder
            // The sign of r is printed separately as " − " or " + ", so rem is r with its leading
            // coefficient made non-negative; this keeps the sign from appearing twice.
            val rem = if (r.leading.negative) r.unaryMinus() else r
            // A degree-1 line is slanted; a degree-0 line is a constant, so it is horizontal.
            val type = if (l.degree == 1) "наклонная" else "горизонтальная"
            line(s, "f(x) = ", asym.quotient.pieces(), if (r.leading.negative) " − " else " + ",
                fraction(rem, fn.den), "; ", fraction(r, fn.den),
                " → 0 при x → ±∞, поэтому " + lineText(l) + " — $type асимптота")
        }
    }
    val poles = asym.poles.map { xIs(it) }
    val line = asym.line?.let { lineText(it) }
    // Poles come first and the line comes last; the line is dropped when null.
    val asm = poles + listOfNotNull(line)
    answer.add(if (asm.isEmpty()) "Асимптот нет" else "Асимптоты: " + asm.joinToString(", "))
}
