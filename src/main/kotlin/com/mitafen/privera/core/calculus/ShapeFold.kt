/*
 * Recognises what kind of function an expression is, so that a matching antiderivative formula can
 * be chosen. foldShape walks the Expr tree with termsInto and turns it into Terms, a map from Base
 * to a rational coefficient. Along the way it fills shared lists of non-constant denominators, log
 * arguments and square-root radicands. shape() then reads the terms together with these lists to
 * choose a Shape. Unsupported combinations throw UnsupportedShape, and bad input such as a
 * non-polynomial under a root throws PolynomialSyntaxError or a degree error.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.abs

/** Свёртка выражения: слагаемые, знаменатели, аргументы логарифмов и корней. */
class ShapeFold(
  val terms: Terms,
  val denominators: List<Polynomial>,
  val logArguments: List<LogArgument>,
  val sqrtArguments: List<Polynomial> = emptyList()
)

/**
 * Распознавание вида подынтегральной функции: {@link Shape}, по которой
 * выбирается формула первообразной. {@link UnsupportedShape} — вид за границами.
 */
internal val ONE_FN = RationalFunction.of(Polynomial.constant(Fraction.ONE))
internal val ZERO_FN = RationalFunction.of(Polynomial.ZERO)

internal fun Expr.foldShape(): ShapeFold {
    val d = mutableListOf<Polynomial>()
    val logs = mutableListOf<LogArgument>()
    val roots = mutableListOf<Polynomial>()
    /**
     * A PowerOverflow from a power above 6 becomes a degree error, using the fraction variant when
     * dividesByX() holds.
     */
    val t = try {
        termsInto(this, d, logs, roots)
    } catch (e: PowerOverflow) {
        throw if (this.dividesByX()) fractionDegreeError() else degreeError()
    }
    return ShapeFold(t, d, logs.distinct(), roots.distinct())
}

/** Раскладывает выражение по базам; PowerOverflow — переполнение при целой степени выше 6. */
private fun termsInto(
    e: Expr,
    d: MutableList<Polynomial>,
    logs: MutableList<LogArgument>,
    roots: MutableList<Polynomial>,
): Terms {
    val result = when (e) {
        is Expr.Num -> Terms.rational(RationalFunction.of(Polynomial.constant(e.value)))
        Expr.X -> Terms.rational(RationalFunction.of(Polynomial.X))
        is Expr.Neg -> termsInto(e.operand, d, logs, roots).unaryMinus()
        is Expr.Binary -> {
            val l = termsInto(e.left, d, logs, roots)
            val q = termsInto(e.right, d, logs, roots)
            when (e.op) {
                '*' -> l * q
                '+' -> l + q
                '-' -> l - q
                else -> {
                    // Dividing by a single-term expression with a non-constant numerator records
                    // that numerator as a denominator.
                    val div = q.map.values.singleOrNull()
                    if (div != null && !div.num.isConstant) d += div.num
                    l / q
                }
            }
        }
        is Expr.Pow -> when {
            // For a variable exponent, the base must be a positive constant and the exponent a
            // polynomial of degree at most 2.
            e.exponent.hasX() -> {
                if (e.base.hasX()) {
                    throw PolynomialSyntaxError("Степень — целое неотрицательное число")
                }
                val b = termsInto(e.base, d, logs, roots)
                val a = b.takeIf { it.isRational && it.rational.isPolynomial && it.rational.num.isConstant }
                    ?.rational?.num?.coefficient(0) ?: throw UnsupportedShape()
                if (a <= Fraction.ZERO) {
                    throw PolynomialSyntaxError("Основание степени — положительное число")
                }
                val g = termsInto(e.exponent, d, logs, roots)
                if (!g.isRational || !g.rational.isPolynomial) throw UnsupportedShape()
                val p = g.rational.num
                if (p.degree > 2) {
                    throw PolynomialSyntaxError("Показатель степени — многочлен не выше 2-й степени")
                }
                when {
                    // 1 to any power is 1. An exponent that reduces to a constant, as in 2^(x − x
                    // + 3), is folded to a^k only for an integer k with |k| ≤ 12, giving 8 here.
                    a == Fraction.ONE -> Terms.rational(ONE_FN)
                    p.isConstant -> {
                        val k = p.coefficient(0)
                        if (!k.isInteger || k.num > 12 || k.num < -12) throw UnsupportedShape()
                        Terms.rational(RationalFunction.of(Polynomial.constant(a.pow(k.num.toInt()))))
                    }
                    else -> Terms.of(Base.PowA(a, p, e.base.pieces().joinToString("") { it.text }), ONE_FN)
                }
            }
            else -> {
                // постоянный показатель: целый — алгебра, дробь k/2 — корень
                val en = termsInto(e.exponent, d, logs, roots)
                val p = en.takeIf { it.isRational && it.rational.isPolynomial && it.rational.num.isConstant }
                    ?.rational?.num?.coefficient(0)
                // A half-integer p = n/2 becomes √u times u^((n−1)/2): x^(5/2) multiplies √x by x
                // twice, giving √x·x².
                if (p != null && p.den == 2L) {
                    if (p.negative) {
                        throw PolynomialSyntaxError(
                            "Степень — целое неотрицательное число; вместо x^-1 пишите 1/x",
                        )
                    }
                    if (p.num > 24) throw degreeError()
                    val u = sqrtArgument(termsInto(e.base, d, logs, roots))
                    roots += u
                    var t: Terms = Terms.of(Base.Sqrt(u), ONE_FN)
                    repeat(((p.num - 1) / 2).toInt()) {
                        t = checked(t * Terms.rational(RationalFunction.of(u)))
                    }
                    t
                } else {
                    if (!en.isRational) {
                        throw PolynomialSyntaxError("Степень — целое неотрицательное число")
                    }
                    // For an integer exponent, the base is multiplied in n times, with checked()
                    // after every step.
                    val n = exponentOf(en.rational)
                    // между шагами — проверка границы каждого слагаемого
                    val b = termsInto(e.base, d, logs, roots)
                    var t: Terms = Terms.rational(ONE_FN)
                    try {
                        repeat(n) { t = checked(t * b) }
                    } catch (ex: ArithmeticException) {
                        // переполнение при степени выше 6 — PowerOverflow
                        if (n > 6) throw PowerOverflow()
                        throw ex
                    }
                    t
                }
            }
        }
        is Expr.Exp -> {
            // A constant g passes this step and is rejected later in shape().
            val g = termsInto(e.power, d, logs, roots)
            if (!g.isRational || !g.rational.isPolynomial) throw UnsupportedShape()
            val p = g.rational.num
            if (p.degree > 2) {
                throw PolynomialSyntaxError("Показатель e — многочлен не выше 2-й степени")
            }
            Terms.of(Base.E(p), ONE_FN)
        }
        is Expr.Trig -> throw UnsupportedShape()
        is Expr.LogA -> {
            val arg = termsInto(e.argument, d, logs, roots)
            if (!arg.isRational) throw UnsupportedShape()
            val r = arg.rational
            if (!r.isPolynomial) throw PolynomialSyntaxError("Под логарифмом — многочлен")
            if (r.num.isConstant) {
                throw PolynomialSyntaxError("log — от выражения с x")
            }
            // Each log argument must be a polynomial with x of degree at most 6, and it is
            // recorded in logs.
            if (r.num.degree > 6) throw degreeError()
            logs += LogArgument(r.num)
            Terms.of(Base.LogA(e.base, r.num, e.baseText), ONE_FN)
        }
        Expr.Pi -> throw PolynomialSyntaxError("π — только вместе с sin, cos или tg")
        is Expr.Sqrt -> {
            val u = sqrtArgument(termsInto(e.argument, d, logs, roots))
            roots += u
            Terms.of(Base.Sqrt(u), ONE_FN)
        }
        is Expr.Ln -> raisedLog(e.argument, d, logs, roots)
            ?: run {
                val arg = termsInto(e.argument, d, logs, roots)
                if (!arg.isRational) throw UnsupportedShape()
                val r = arg.rational
                if (!r.isPolynomial) throw PolynomialSyntaxError("Под логарифмом — многочлен")
                if (r.num.isConstant) {
                    throw PolynomialSyntaxError("ln — от выражения с x")
                }
                if (r.num.degree > 6) throw degreeError()
                logs += LogArgument(r.num)
                Terms.of(Base.Ln(r.num), ONE_FN)
            }
    }
    // непостоянные знаменатели слагаемых — в общий список
    result.map.values.forEach {
        if (!it.den.isConstant) d += it.den
    }
    return checked(result)
}

/** ln(p^n) = n·ln p (ln|p| при чётном n), если p^n выше 6-й степени; иначе null. */
private fun raisedLog(
    argument: Expr,
    d: MutableList<Polynomial>,
    logs: MutableList<LogArgument>,
    roots: MutableList<Polynomial>,
): Terms? {
    // Handles ln(p^k) for a constant k without expanding p^k. Returning null sends the argument
    // down the normal ln path.
    if (argument !is Expr.Pow || argument.exponent.hasX() ||
        argument.exponent.needsShape() || argument.base.needsShape()
    ) return null
    val k = try { exponentOf(termsInto(argument.exponent, d, logs, roots).rational) }
        catch (_: PolynomialSyntaxError) { return null }  // дальше — обычный путь ln
    val b = termsInto(argument.base, d, logs, roots)
    if (!b.isRational || !b.rational.isPolynomial || b.rational.num.isConstant) return null
    val p = b.rational.num
    // For ln((x² + 1)^4), 2·4 = 8 > 6, so it becomes 4·ln|x² + 1|, with the absolute flag set
    // because 4 is even. ln((x + 1)^3) stays at degree 3 and is expanded as usual.
    if (p.degree * k <= 6) return null
    if (p.degree > 6) throw degreeError()
    logs += LogArgument(p, k)
    return Terms.of(Base.Ln(p, k % 2 == 0), RationalFunction.of(Polynomial.constant(Fraction.of(k))))
}

/** Проверка границ каждого слагаемого через part. */
private fun checked(t: Terms): Terms {
    t.map.values.forEach { part(it) }
    return t
}

internal fun ShapeFold.shape(): Shape {
    // Coefficients are reduced first, so classification sees the cancelled forms. Terms with a^…
    // or log_a take their own path and cannot mix with other bases.
    val reduced = terms.map.mapValues { (_, r) -> r.reduced() }
    val based = reduced.filterKeys { it is Base.LogA || it is Base.PowA }
    if (based.isNotEmpty()) return basedShape(reduced, based, sqrtArguments.isNotEmpty())
    val one = reduced[Base.One] ?: ZERO_FN
    val e = reduced.filterKeys { it is Base.E }
    val ln = reduced.filterKeys { it is Base.Ln }
    if (e.keys.any { (it as Base.E).g.isConstant }) {
        throw PolynomialSyntaxError("e — только основание степени с x: e^x")
    }
    val sqrt = reduced.filterKeys { it is Base.Sqrt }
    // Any radicand, even one whose root cancelled out of the terms, sends the expression to
    // rootShape.
    if (sqrt.isNotEmpty() || sqrtArguments.isNotEmpty()) {
        return rootShape(this, one, sqrt, e.isNotEmpty() || ln.isNotEmpty())
    }
    return when {
        // The order of the branches matters. With no e or ln the function is rational, and several
        // e-terms without ln go to expT. Any mix of e with ln is unsupported.
        e.isEmpty() && ln.isEmpty() -> Shape.Rational(one.limited())
        e.size > 1 && ln.isEmpty() -> expT(one, e)
        (e.isNotEmpty() && ln.isNotEmpty()) || e.size > 1 -> throw UnsupportedShape()
        // A single e^g term needs a constant additive part, while its coefficient r may be any
        // rational function.
        e.size == 1 -> {
            val (b, r) = e.entries.single()
            if (!one.isPolynomial || !one.num.isConstant) throw UnsupportedShape()
            Shape.Exp(r.limited(), (b as Base.E).g, one.num.coefficient(0))
        }
        else -> {
            // Logs with constant coefficients become LogTerm entries. At most one log may have a
            // variable coefficient, and it must be a non-absolute ln of a linear polynomial.
            val statics = ln.filterValues { it.isPolynomial && it.num.isConstant }
            val variables = ln.filterKeys { it !in statics }
            if (variables.size > 1) throw UnsupportedShape()
            val variable = variables.entries.singleOrNull()
            if ((variable?.key as Base.Ln?)?.absolute == true) throw UnsupportedShape()
            // логарифм с переменным множителем — только от линейного многочлена
            val p = (variable?.key as Base.Ln?)?.p
            if (p != null && p.degree != 1) throw UnsupportedShape()
            Shape.Log(
                one.limited(),
                statics.map { (b, r) -> LogTerm(r.num.coefficient(0), (b as Base.Ln).p, b.absolute) },
                variable?.value?.limited(), p,
            )
        }
    }
}

/** Вид с a^… или log_a: одно такое слагаемое с постоянным множителем плюс константа. */
private fun basedShape(
    terms: Map<Base, RationalFunction>,
    based: Map<Base, RationalFunction>,
    roots: Boolean,
): Shape {
    val rest = terms.keys - based.keys
    // Accepts exactly one such term with a constant coefficient, no radicands, and only a constant
    // beside it.
    if (based.size == 1 && !roots && (rest.all { it == Base.One })) {
        val one = terms[Base.One] ?: ZERO_FN
        val (b, r) = based.entries.single()
        if (!r.isPolynomial || !r.num.isConstant || !one.isPolynomial || !one.num.isConstant) {
            throw UnsupportedShape()
        }
        val k = r.num.coefficient(0)
        val c = one.num.coefficient(0)
        return when (b) {
            is Base.LogA -> Shape.LogA(b.a, k, b.p, c, b.text)
            is Base.PowA -> Shape.PowA(b.a, k, b.p, c, b.text)
            else -> error("не основание: $b")
        }
    }
    throw UnsupportedShape()
}

/**
 * Сумма c + Σ c_m·e^(m·x) с целыми |m| ≤ 6 как дробь от t = e^x:
 * многочлен по t, делённый на t^(-lo).
 */
private fun expT(one: RationalFunction, es: Map<Base, RationalFunction>): Shape {
    if (!one.isPolynomial || !one.num.isConstant) throw UnsupportedShape()
    val coeffs = mutableMapOf(0 to one.num.coefficient(0))
    for ((b, r) in es) {
        val g = (b as Base.E).g
        if (g.degree != 1 || !g.coefficient(0).isZero || !g.coefficient(1).isInteger) {
            throw UnsupportedShape()
        }
        if (!r.isPolynomial || !r.num.isConstant) throw UnsupportedShape()
        val m = g.coefficient(1).num
        if (abs(m) > 6) throw UnsupportedShape()
        coeffs[m.toInt()] = r.num.coefficient(0)
    }
    // Example: 3 + e^(2x) − e^(−x) gives coeffs {0: 3, 2: 1, −1: −1}, with lo = −1 and hi = 2.
    // Then num = −1 + 3t + 0·t² + t³ over t, which is (t³ + 3t − 1)/t with t = eˣ.
    val lo = minOf(0, coeffs.keys.min())
    val hi = maxOf(0, coeffs.keys.max())
    if (hi - lo > 6) throw UnsupportedShape()
    val num = Polynomial.of((lo..hi).map { coeffs[it] ?: Fraction.ZERO })
    return Shape.ExpT(RationalFunction.of(num, Polynomial.monomial(Fraction.ONE, -lo)))
}

private fun RationalFunction.limited(): RationalFunction = reduced().also(::checkDegree)

/** Под корнем — многочлен с x степени не выше 6. */
private fun sqrtArgument(a: Terms): Polynomial {
    if (!a.isRational) throw UnsupportedShape()
    val u = a.rational
    if (!u.isPolynomial) throw PolynomialSyntaxError("Под корнем — многочлен")
    if (u.num.isConstant) {
        throw PolynomialSyntaxError("√ — от выражения с x")
    }
    if (u.num.degree > 6) throw degreeError()
    return u.num
}

private fun rootShape(
    shape: ShapeFold,
    one: RationalFunction,
    sqrts: Map<Base, RationalFunction>,
    transcendental: Boolean,
): Shape {
    // Roots cannot be combined with e or ln.
    if (transcendental) throw UnsupportedShape()
    val u = shape.sqrtArguments.distinct()
    // один подкоренной многочлен и никаких знаменателей
    if (u.size != 1 || shape.denominators.isNotEmpty()) throw UnsupportedShape()
    val radicand = u.single()
    // корень — только из многочлена без кратных множителей
    if (!radicand.squareFree()) throw UnsupportedShape()
    // beta is the coefficient of √u; it is zero when the root cancelled out.
    val beta = sqrts[Base.Sqrt(radicand)] ?: ZERO_FN
    if (!one.isPolynomial || !beta.isPolynomial) throw UnsupportedShape()
    // u = x: многочлен от √x с полуцелыми степенями
    if (radicand == Polynomial.X) {
        // With t = √x, one(x) + beta(x)·√x becomes h(t) = one(t²) + t·beta(t²): 1 + x + 2x√x gives
        // h = 1 + t² + 2t³. Degree 6 in t corresponds to x³.
        val h = one.num.ofSquare() + Polynomial.X * beta.num.ofSquare()
        if (h.degree > 6) throw PolynomialSyntaxError("Степень с корнем — не выше x³")
        return Shape.HalfPower(RationalFunction.of(h))
    }
    // Any other radicand needs f = c + beta·√u with a constant c, a non-zero beta, and a combined
    // degree of at most 6.
    if (beta.num.isZero || !one.num.isConstant) throw UnsupportedShape()
    if (beta.num.degree + radicand.degree > 6) throw degreeError()
    return Shape.Radical(one.num.coefficient(0), beta, radicand)
}

/** p(x²): коэффициенты p на чётных местах. */
private fun Polynomial.ofSquare(): Polynomial =
    Polynomial.of(List(if (isZero) 0 else 2 * degree + 1) { if (it % 2 == 0) coefficient(it / 2) else Fraction.ZERO })

/** Корни u различны ⇔ gcd(u, u') — константа; при переполнении — по разложению Powers.of */
private fun Polynomial.squareFree(): Boolean = try {
    commonDivisor(this, derivative()).isConstant
} catch (_: ArithmeticException) {
    // On overflow, u counts as square-free when every factor reported by Powers.of has power 1.
    Powers.of(this).factors.all { it.power == 1 }
}
