/*
 * Keeps a domain as a list of spans, along with the log arguments, denominator points and
 * square-root arguments it may have been built from. Excluded points and sorted boundaries are
 * computed lazily from the spans. Membership checks compare approximate doubles, and whether an
 * end is closed is checked separately by closedAt.
 */
package com.mitafen.privera.core.calculus

/**
 * Область определения как набор интервалов.
 */
class DomainSet(val spans: List<Span>, val logArguments: List<LogArgument> = emptyList(),
    val denominatorPoints: List<RealValue> = emptyList(),
    val sqrtArguments: List<Polynomial> = emptyList()) {

    /**
     * Точки, выколотые на стыке соседних интервалов.
     */
    val excluded: List<RealValue> by lazy {
        // A point counts only when two neighbouring spans meet there and both ends are open, for
        // example (−∞; 2) and (2; +∞) give 2.
        spans.zipWithNext().mapNotNull { (a, b) ->
            a.to?.takeIf { !a.toClosed && !b.fromClosed && it.let { to -> b.from?.let { same(to, it) } } == true }
        }
    }

    /** Вся числовая прямая. */
    val whole: Boolean get() = spans.size == 1 && spans[0].from == null && spans[0].to == null

    // Все «камни на пути»: конечные концы интервалов без повторов в порядке числовой прямой.
    val boundaries: List<RealValue> by lazy {
        val out = mutableListOf<RealValue>()
        // Adjacent spans share ends, so repeats are dropped using same() rather than equality.
        for (e in spans.flatMap { listOfNotNull(it.from, it.to) }) {
            if (out.none { same(it, e) }) out += e
        }
        out.sortedBy { it.approx }
    }

    /**
     * Ends are excluded here even when closed, so (−∞; 1] does not contain 1.
     */
    fun contains(x: Double) = spans.any {
        (it.from == null || it.from.approx < x) &&
            (it.to == null || x < it.to.approx)
    }

    /** Лежит ли участок между l и r в области: проверяется одна пробная точка внутри него. */
    fun covers(l: RealValue?, r: RealValue?): Boolean {
        // One probe decides the answer, so it holds only when no boundary lies strictly between l
        // and r. For example, l = 2 and r = 4 probe 3.
        val probe = when {
            l == null && r == null -> 0.0
            l == null -> r!!.approx - 1
            r == null -> l.approx + 1
            else -> (l.approx + r.approx) / 2
        }
        return contains(probe)
    }

    fun closedAt(x: RealValue) = spans.any { it.fromClosed && it.from?.let { f -> same(f, x) } == true ||
        it.toClosed && it.to?.let { t -> same(t, x) } == true }

    fun text() = spans.joinToString(" ∪ ") { s ->
        val l = if (s.fromClosed) "[" else "("
        val r = if (s.toClosed) "]" else ")"
        "$l${s.from?.let { end(it) } ?: "−∞"}; ${s.to?.let { end(it) } ?: "+∞"}$r"
    }

    companion object {
        fun line(excluded: List<RealValue>): DomainSet {
            // The nulls at both sides give one more span than there are points, so [1, 3] becomes
            // (−∞; 1), (1; 3) and (3; +∞).
            val boundaries = listOf<RealValue?>(null) + excluded + listOf<RealValue?>(null)
            return DomainSet(boundaries.zipWithNext().map { (l, r) -> Span(l, r) }, denominatorPoints = excluded)
        }

        fun positive(p: Polynomial): List<Span> = domainOf(listOf(LogArgument(p)), emptyList()).spans

        fun nonNegative(p: Polynomial): List<Span> = domainOf(emptyList(), emptyList(), listOf(p)).spans
    }
}
