package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.abs

/** Digits used when picking a test point inside an interval. */
const val SHAPE_DIGITS: Int = 9

/** Roots of [d]: from the full factorisation, or, when that fails, from each power factor, sorted by value. */
fun distinctRoots(d: Polynomial): List<RealValue> = try {
    Roots.factor(d).roots.map { it.value }
} catch (_: ArithmeticException) {
    // Each power factor's roots arrive in factor order, so the combined list is re-sorted by
    // approximate value.
    Powers.of(d).factors.flatMap { f -> Roots.factor(f.polynomial).roots.map { it.value } }.sortedBy { it.approx }
}

/**
 * Exact values compare exactly. Otherwise the tolerance scales with a, so a = 1000 allows about
 * 1e-6.
 */
fun same(a: RealValue, b: RealValue): Boolean =
    if (a.isExact() && b.isExact()) a == b else abs(a.approx - b.approx) <= 1e-9 * (1 + abs(a.approx))

fun excludedPoints(denominators: List<Polynomial>): List<RealValue> {
    val out = mutableListOf<RealValue>()
    for (d in denominators) for (root in distinctRoots(d)) {
        if (out.none { same(it, root) }) out.add(root)
    }
    return out.sortedBy { it.approx }
}

/**
 * Real domain: the real line split at every point where any component
 * changes validity – real √-radicand roots, denominator poles and
 * log-domain boundaries – then each interval classified by a single test
 * point inside it: kept only if every log argument and every radicand is
 * positive there. A root shared by two components is emitted once. An
 * interval end is closed only at a radicand root that is neither a pole nor
 * a log-argument root.
 */
fun domainOf(
    logArguments: List<LogArgument>,
    denominators: List<Polynomial>,
    sqrtArguments: List<Polynomial> = emptyList(),
): DomainSet {
    val poles = excludedPoints(denominators)
    // Dedupe roots shared across components.
    val cuts = mutableListOf<RealValue>()
    val logRoots = logArguments.flatMap { distinctRoots(it.p) }
    val sqrtRoots = sqrtArguments.flatMap { distinctRoots(it) }
    for (r in logRoots + sqrtRoots) if (cuts.none { same(it, r) }) cuts.add(r)
    for (r in poles) if (cuts.none { same(it, r) }) cuts.add(r)
    val bounds = buildList {
        // The null ends stand for minus and plus infinity. With no cuts, the single span (null,
        // null) covers the whole line.
        add(null); addAll(cuts.sortedBy { it.approx }); add(null)
    }

    // An end that is also a pole or log root stays open.
    fun closed(x: RealValue?): Boolean =
        x != null && sqrtRoots.any { same(it, x) } && (poles + logRoots).none { same(it, x) }

    // With n cuts there are n + 1 intervals, and one interior point decides each of them.
    val spans = bounds.zipWithNext().filter { (l, r) ->
        val t = testPoint(l, r, SHAPE_DIGITS)
        logArguments.all { it.positiveAt(t) } && sqrtArguments.all { positive(it, t) }
    }.map { (l, r) ->
        Span(l, r, closed(l), closed(r))
    }
    return DomainSet(
        spans,
        logArguments.distinct(),
        poles,
        sqrtArguments.distinct(),
    )
}

private fun positive(p: Polynomial, t: Fraction): Boolean = try {
    p.valueAt(t) > Fraction.ZERO
} catch (_: ArithmeticException) {
    p.valueAt(t.toDouble()) > 0.0
}
