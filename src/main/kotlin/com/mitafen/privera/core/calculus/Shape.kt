package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/** A recognized closed-form family of an integral, with the data needed to render it. */
sealed interface Shape {
    /**
     * Since Shape is sealed, an exhaustive `when` over it must list this and every other variant,
     * so adding a variant means updating each such `when`.
     */
    data class Rational(val fn: RationalFunction) : Shape

    data class Exp(
        val r: RationalFunction,
        val g: Polynomial,
        val c: Fraction,
    ) : Shape

    /**
     * r1 and u are nullable, so any code reading a Log must handle either being absent.
     */
    data class Log(
        val r0: RationalFunction,
        val logs: List<LogTerm>,
        val r1: RationalFunction?,
        val u: Polynomial?,
    ) : Shape

    data class HalfPower(val f: RationalFunction) : Shape

    data class Radical(
        val c: Fraction,
        val r: RationalFunction,
        val u: Polynomial,
    ) : Shape

    /**
     * d defaults to zero, so callers may leave it out.
     */
    data class Trig(
        val p0: Exact,
        val p1: Exact,
        val a: ExactPoly,
        val b: ExactPoly,
        val c: Fraction,
        val d: Fraction = Fraction.ZERO,
    ) : Shape

    /** `text` defaults to the short form of the base `a`. */
    data class LogA(
        val a: Fraction,
        val k: Fraction,
        val p: Polynomial,
        val c: Fraction,
        val text: String = a.short(),
    ) : Shape

    data class ExpT(val f: RationalFunction) : Shape

    /** `text` defaults to the short form of the base `a`. */
    data class PowA(
        val a: Fraction,
        val k: Fraction,
        val p: Polynomial,
        val c: Fraction,
        val text: String = a.short(),
    ) : Shape

    /** `text` defaults to the short form of the factor `a`. */
    data class Scaled(
        val r: RationalFunction,
        val a: Fraction,
        val j: Int,
        val p: Polynomial?,
        val text: String = a.short(),
    ) : Shape
}

val SQUARE = Polynomial.monomial(Fraction.ONE, 2)

private val HALF_OVER_T = RationalFunction.of(Polynomial.constant(Fraction.of(1, 2)), Polynomial.X)

val Shape.isRoot: Boolean
    get() = this is Shape.HalfPower || this is Shape.Radical

/**
 * Производная формы. Большинство видов переходят в тот же вид; LogA и PowA дают Scaled.
 */
fun Shape.derivative(): Shape = when (this) {
    is Shape.Rational -> Shape.Rational(fn.derivative())
    is Shape.Exp -> Shape.Exp(withPowers(r) { r.derivativePlus(g.derivative(), it) }, g, Fraction.ZERO)
    is Shape.Log -> {
        var du = r0.reducedDerivative()
        for (l in logs) du += RationalFunction.of(l.p.derivative() * l.c, l.p)
        if (r1 != null) du += r1 * RationalFunction.of(u!!.derivative(), u)
        // A zero derivative of r1 leaves dr1 null, and u is then dropped as well.
        val dr1 = r1?.reducedDerivative()?.takeIf { !it.num.isZero }
        // Every denominator that went into du is offered to the fallback reduction.
        val dens = listOf(r0.den) + logs.map { it.p } + listOfNotNull(r1?.den, u)
        Shape.Log(du.reducedBy(dens), emptyList(), dr1, if (dr1 != null) u else null)
    }
    is Shape.HalfPower -> Shape.HalfPower((f.reducedDerivative() * HALF_OVER_T).reducedBy(listOf(f.den, Polynomial.X)))
    is Shape.Radical -> Shape.Radical(
        Fraction.ZERO,
        (r.reducedDerivative() + r * RationalFunction.of(u.derivative(), u * Fraction.of(2))).reducedBy(listOf(r.den, u)),
        u,
    )
    is Shape.Trig -> {
        // Only forms with d equal to zero can be differentiated; others throw ArithmeticException.
        if (!d.isZero) throw ArithmeticException("производная 1/cos²x в форму не ложится")
        Shape.Trig(p1, Exact.ZERO, a.derivative() - b, b.derivative() + a, Fraction.ZERO, c)
    }
    is Shape.LogA -> // d/dx logₐ(p) = k·p′⁄(p·ln a)
        Shape.Scaled(RationalFunction.of(p.derivative() * k, p).reduced(), a, -1, null, text)
    is Shape.ExpT ->
        Shape.ExpT((f.reducedDerivative() * RationalFunction.of(Polynomial.X)).reduced())
    is Shape.PowA -> Shape.Scaled(RationalFunction.of(p.derivative() * k), a, 1, p, text)
    is Shape.Scaled ->
        if (p == null) Shape.Scaled(r.reducedDerivative(), a, j, null, text)
        else {
            // Only a constant r keeps the next derivative in Scaled form; anything else throws.
            if (!r.isPolynomial || !r.num.isConstant) throw ArithmeticException("f″ степени с квадратным показателем")
            Shape.Scaled(r * RationalFunction.of(p.derivative()), a, j + 1, p, text)
        }
}

fun RationalFunction.reducedDerivative(): RationalFunction = withPowers(this) { derivative(it) }

/** Сначала без разложения знаменателя; при ArithmeticException — с разложением знаменателя [r] на степени. */
private fun withPowers(r: RationalFunction, d: (Powers?) -> RationalFunction): RationalFunction =
    try {
        d(null)
    } catch (e: ArithmeticException) {
        // Retried once with the denominator split into powers; a second ArithmeticException
        // propagates to the caller.
        d(Powers.of(r.den))
    }

/**
 * Сокращает дробь; если обычное сокращение не удалось — делит числитель и знаменатель
 * на множители непостоянных [bases], пока оба делятся нацело.
 */
private fun RationalFunction.reducedBy(bases: List<Polynomial>): RationalFunction = try {
    reduced()
} catch (e: ArithmeticException) {
    var n = num
    var d = den
    // Constant bases are skipped and repeated factors counted once. Each factor is divided out of
    // both parts while both divide exactly, stopping at the first nonzero remainder.
    for (q in bases.filter { !it.isConstant }.flatMap { factorsOf(it) }.distinct()) {
        while (true) {
            val (dq, dr) = d.divMod(q)
            if (!dr.isZero) break
            val (nq, nr) = n.divMod(q)
            if (!nr.isZero) break
            n = nq
            d = dq
        }
    }
    RationalFunction.of(n, d)
}

private fun factorsOf(p: Polynomial): List<Polynomial> =
    try {
        // If exact factoring throws, the factors come from the power split instead.
        Roots.factor(p).factors.map { it.polynomial }
    } catch (e: ArithmeticException) {
        Powers.of(p).factors.map { it.polynomial }
    }

/**
 * Носитель знака формы. Для Trig, LogA, PowA и Log с логарифмами носитель берут иначе;
 * для Log с r1 — null, если r0/r1 не постоянна.
 */
fun Shape.carrier(): Carrier? = when (this) {
    is Shape.Rational -> Carrier.Ratio(fn)
    is Shape.Exp -> Carrier.Ratio(r)
    is Shape.HalfPower -> Carrier.Half(f)
    is Shape.Radical -> Carrier.Ratio(r)
    is Shape.Trig -> error("носитель тригонометрии — trigCarrier()")
    is Shape.LogA, is Shape.PowA -> error("носитель берут у производной")
    is Shape.ExpT -> Carrier.ExpT(f)
    // при основании меньше 1 и нечётном j знак меняется
    is Shape.Scaled -> Carrier.Ratio(if (j % 2 != 0 && a < Fraction.ONE) -r else r)
    is Shape.Log -> {
        require(logs.isEmpty()) { "носитель знака берут у производной" }
        if (r1 == null) Carrier.Ratio(r0)
        else {
            val q = (r0 / r1).reduced()
            // Only a constant ratio q = r0/r1 yields an LnFactor, with k = -q; e.g. r0 = -2·r1
            // gives k = 2. Any other ratio makes the carrier null.
            val ln = if (q.isPolynomial && q.num.isConstant) Carrier.LnFactor(r1, -q.num.coefficient(0), u!!) else null
            ln
        }
    }
}

/**
 * Кандидаты в критические точки: корни числителя носителя, для Half и ExpT — только положительные
 * и перенесённые в исходную переменную, для LnFactor — дополненные точкой [eulerPoint]. По возрастанию.
 */
fun carrierRoots(c: Carrier): List<RealValue> {
    // A constant numerator, zero included, contributes no roots.
    val base = if (c.d.num.isConstant) emptyList() else Roots.factor(c.d.num).roots.map { it.value }
    return when (c) {
        is Carrier.Half ->
            base.filter { it.approx > 0.0 }.map { SQUARE.valueAt(it) }.sortedBy { it.approx }
        is Carrier.ExpT ->
            base.filter { it.approx > 0.0 }.map { lnPoint(it) }.sortedBy { it.approx }
        is Carrier.LnFactor -> {
            // The eulerPoint value is added only when no numerator root already equals it, so it
            // never appears twice.
            val m = eulerPoint(c.k, c.u)
            (if (base.any { same(it, m) }) base else base + m).sortedBy { it.approx }
        }
        else -> base
    }
}
