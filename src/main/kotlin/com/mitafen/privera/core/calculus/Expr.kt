/*
 * Models a function of x as an immutable tree and serves three jobs on it: folding the purely
 * rational part into one rational function, asking structural questions, and rendering the tree as
 * formula pieces. Folding goes fold → foldInto, which builds results bottom-up through part and
 * exponentOf and appends every non-constant denominator to one shared list. Any node that
 * needsShape makes folding fail with PolynomialSyntaxError. Degrees are capped at MAX_PART while
 * building and at 6 on the reduced result. Printing goes pieces → print → merge and picks
 * parentheses, dots and spaces from small predicates on the neighbouring operands.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.Piece

/** An elementary function of x (the independent variable is fixed to `x`). */
sealed interface Expr {
    data class Num(val value: Fraction) : Expr
    data object X                        : Expr
    /**
     * Pi never folds: foldInto rejects it and needsShape reports it, so it can only appear inside
     * shaped expressions.
     */
    data object Pi                       : Expr // constant π
    data class Neg(val operand: Expr)    : Expr
    /**
     * foldInto and print handle '+', '-' and '*' explicitly and treat any other character as
     * division.
     */
    data class Binary(val op: Char, val left: Expr, val right: Expr) : Expr // op is the operator character
    data class Pow(val base: Expr, val exponent: Expr) : Expr
    data class Exp(val power: Expr)      : Expr               // e^(power)
    data class Ln(val argument: Expr)    : Expr               // ln
    /**
     * baseText only feeds the printed subscript; a base equal to 10 prints as lg whatever baseText
     * holds.
     */
    data class LogA(val base: Fraction, val argument: Expr, val baseText: String = base.short()) : Expr // log_a
    data class Sqrt(val argument: Expr)  : Expr               // sqrt
    data class Trig(val fn: TrigFn, val argument: Expr) : Expr
}

/**
 * Bounds both degrees of every intermediate folded result and any integer exponent; the final
 * reduced result has its own, tighter limit of 6 in checkDegree.
 */
const val MAX_PART = 12

/**
 * Messages shown to the student; of these, this file throws only NOT_POLYNOMIAL and NEGATIVE_POWER
 * itself.
 */
const val NOT_POLYNOMIAL = "Здесь нужен многочлен \u2014 без деления на выражение с x"
const val NEGATIVE_POWER = "Степень \u2014 целое неотрицательное число; вместо x^-1 пишите 1/x"
const val UNSUPPORTED = "Такой вид функции инструмент пока не решает"
const val E_ALONE = "e \u2014 только основание степени с x: e^x"
const val LN_CONSTANT = "ln \u2014 от выражения с x"
const val LN_POLYNOMIAL = "Под логарифмом \u2014 многочлен"
const val E_POWER = "Показатель e \u2014 многочлен не выше 2-й степени"
const val SQRT_CONSTANT = "\u221A \u2014 от выражения с x"
const val SQRT_POLYNOMIAL = "Под корнем \u2014 многочлен"
const val SQRT_DEGREE = "Степень с корнем \u2014 не выше x\u00B3"
const val TRIG_ARGUMENT = "Аргумент sin, cos и tg \u2014 только x"
const val PI_ALONE = "\u03C0 \u2014 только вместе с sin, cos или tg"
const val PI_SEGMENT = "\u03C0 на концах отрезка \u2014 только для функций с sin, cos или tg"
const val NEGATIVE_ROOT = "Под корнем \u2014 неотрицательное число"
const val TOO_LONG = "Отрезок слишком длинный \u2014 возьмите покороче"
const val LOG_BASE = "Основание логарифма \u2014 положительное число, не 1"
const val LOG_BASE_MISSING = "Укажите основание: log_2(x) или lg(x)"
const val LOG_CONSTANT = "log \u2014 от выражения с x"
const val LOG_E = "Логарифм по основанию e пишется ln: ln(x)"
const val POW_BASE = "Основание степени \u2014 положительное число"
const val POW_EXPONENT = "Показатель степени \u2014 многочлен не выше 2-й степени"
const val SUB_OUTSIDE_LOG = "Нижний индекс \u2014 только у основания логарифма: log_2 x"

/**
 * The plain message is for polynomials; the fraction message limits numerator and denominator
 * degrees added together.
 */
fun degreeError() = PolynomialSyntaxError("Степень многочлена \u2014 не больше 6")
fun fractionDegreeError() = PolynomialSyntaxError("Степень числителя и знаменателя вместе \u2014 не больше 6")

// --- folding -------------------------------------------------------------------------------

/** Fold to one rational function, recording every denominator met while doing so. */
internal fun Expr.fold(): Folded {
    // One list shared by the whole recursion, so denominators appear in the order the nodes finish
    // folding, left operand before right.
    val denominators = mutableListOf<Polynomial>()
    val value = try {
        foldInto(denominators)
    } catch (e: PowerOverflow) {
        // PowerOverflow only arises in foldInto's power loop; it becomes the fraction message if
        // any divisor anywhere contains x.
        throw if (dividesByX()) fractionDegreeError() else degreeError()
    }
    // The limit of 6 applies to the reduced form, so factors that cancel don't count against it,
    // yet the unreduced value is what gets returned.
    checkDegree(value.reduced())
    return Folded(value, denominators)
}

/** Integer >= 0, or a message aimed at the student. */
fun exponentOf(e: RationalFunction): Int {
    // The exponent must fold to a constant: x^x and x^(1/x) both fail here.
    if (!e.isPolynomial || !e.num.isConstant) {
        throw PolynomialSyntaxError("Степень \u2014 целое неотрицательное число")
    }
    val n = e.num.coefficient(0)
    // For example x^(1/2) stops here and x^(-1) at the next check, while x^13 gets degreeError
    // because 13 > MAX_PART.
    if (!n.isInteger) throw PolynomialSyntaxError("Степень \u2014 целое неотрицательное число")
    if (n.negative) throw PolynomialSyntaxError(NEGATIVE_POWER)
    if (n.num > MAX_PART) throw degreeError()
    // By now n is an integer from 0 to 12, so it fits in an Int.
    return n.num.toInt()
}

/** Whether the expression divides by something that contains x. */
fun Expr.dividesByX(): Boolean = when (this) {
    is Expr.Num, Expr.X, Expr.Pi -> false
    is Expr.Neg -> operand.dividesByX()
    is Expr.Binary -> (op == '/' && right.hasX()) || left.dividesByX() || right.dividesByX()
    is Expr.Pow -> base.dividesByX() || exponent.dividesByX()
    is Expr.Exp -> power.dividesByX()
    is Expr.Ln -> argument.dividesByX()
    is Expr.LogA -> argument.dividesByX()
    is Expr.Sqrt -> argument.dividesByX()
    is Expr.Trig -> argument.dividesByX()
}

/**
 * Only the X node counts; a tree made of numbers and π has no x.
 */
fun Expr.hasX(): Boolean = when (this) {
    is Expr.Num, Expr.Pi -> false
    Expr.X -> true
    is Expr.Neg -> operand.hasX()
    is Expr.Binary -> left.hasX() || right.hasX()
    is Expr.Pow -> base.hasX() || exponent.hasX()
    is Expr.Exp -> power.hasX()
    is Expr.Ln -> argument.hasX()
    is Expr.LogA -> argument.hasX()
    is Expr.Sqrt -> argument.hasX()
    is Expr.Trig -> argument.hasX()
}

/** Anything that cannot be folded into a rational function without changing its meaning. */
fun Expr.needsShape(): Boolean = when (this) {
    is Expr.Exp, is Expr.Ln, is Expr.LogA, is Expr.Sqrt, is Expr.Trig, Expr.Pi -> true
    is Expr.Num, Expr.X -> false
    is Expr.Neg -> operand.needsShape()
    is Expr.Binary -> left.needsShape() || right.needsShape()
    is Expr.Pow -> base.needsShape() || exponent.needsShape() ||
        isHalf() || exponent.hasX()
}

/** Whether the exponent is a constant with denominator 2. */
fun Expr.Pow.isHalf(): Boolean {
    // A power with x in the exponent is an exponential, not a root.
    if (exponent.hasX()) return false
    // Exponents such as sin x or π can't be folded, so they are never treated as halves.
    if (exponent.needsShape()) return false
    // Folding may reject the exponent or hit arithmetic errors; either just means "not a half".
    // For example 3/2 has denominator 2 and gives true, while 1/4 gives false.
    return try {
        val e = exponent.fold().value
        e.isPolynomial && e.num.isConstant && e.num.coefficient(0).den == 2L
    } catch (e: PolynomialSyntaxError) {
        false
    } catch (e: ArithmeticException) {
        false
    }
}

/** Arguments of every square root in the expression, half powers included. */
fun Expr.sqrtArguments(): List<Expr> = when (this) {
    is Expr.Sqrt -> listOf(argument) + argument.sqrtArguments()
    is Expr.Num, Expr.X, Expr.Pi -> emptyList()
    is Expr.Neg -> operand.sqrtArguments()
    is Expr.Binary -> left.sqrtArguments() + right.sqrtArguments()
    is Expr.Pow -> (if (isHalf()) listOf(base) else emptyList()) +
        base.sqrtArguments() + exponent.sqrtArguments()
    is Expr.Exp -> power.sqrtArguments()
    is Expr.Ln -> argument.sqrtArguments()
    is Expr.LogA -> argument.sqrtArguments()
    is Expr.Trig -> argument.sqrtArguments()
}

/**
 * π alone doesn't count; only sin, cos or tg nodes do.
 */
fun Expr.hasTrig(): Boolean = when (this) {
    is Expr.Trig -> true
    is Expr.Num, Expr.X, Expr.Pi -> false
    is Expr.Neg -> operand.hasTrig()
    is Expr.Binary -> left.hasTrig() || right.hasTrig()
    is Expr.Pow -> base.hasTrig() || exponent.hasTrig()
    is Expr.Exp -> power.hasTrig()
    is Expr.Ln -> argument.hasTrig()
    is Expr.LogA -> argument.hasTrig()
    is Expr.Sqrt -> argument.hasTrig()
}

fun Expr.hasPi(): Boolean = when (this) {
    Expr.Pi -> true
    is Expr.Num, Expr.X -> false
    is Expr.Neg -> operand.hasPi()
    is Expr.Binary -> left.hasPi() || right.hasPi()
    is Expr.Pow -> base.hasPi() || exponent.hasPi()
    is Expr.Exp -> power.hasPi()
    is Expr.Ln -> argument.hasPi()
    is Expr.LogA -> argument.hasPi()
    is Expr.Sqrt -> argument.hasPi()
    is Expr.Trig -> argument.hasPi()
}

/**
 * Rejects any non-constant divisor even when it would cancel: x^2/x has x in its denominator list
 * and fails, while x/2 passes because constant divisors are never recorded.
 */
fun Expr.toPolynomial(): Polynomial {
    val folded = fold()
    if (!folded.value.isPolynomial || folded.denominators.isNotEmpty()) {
        throw PolynomialSyntaxError(NOT_POLYNOMIAL)
    }
    return folded.value.num
}

/**
 * For example 1/x^3 has total degree 3 and passes, but x^4/(x^3+1) has total degree 7 and fails.
 */
fun checkDegree(reduced: RationalFunction) {
    if (reduced.isPolynomial) {
        if (reduced.num.degree > 6) throw degreeError()
    } else if (reduced.num.degree + reduced.den.degree > 6) {
        throw fractionDegreeError()
    }
}

/** Keeps intermediate results within [MAX_PART] degrees. */
fun part(r: RationalFunction): RationalFunction {
    // Applied after every node and every step of a power, so no intermediate numerator or
    // denominator ever exceeds degree 12.
    if (r.num.degree <= MAX_PART && r.den.degree <= MAX_PART) return r
    throw if (r.isPolynomial) degreeError() else fractionDegreeError()
}

/**
 * Builds the rational function bottom-up and appends non-constant denominators to the caller's
 * list along the way.
 */
private fun Expr.foldInto(denominators: MutableList<Polynomial>): RationalFunction {
    val result = when (this) {
        is Expr.Num -> RationalFunction.of(Polynomial.constant(value))
        Expr.X -> RationalFunction.of(Polynomial.X)
        is Expr.Neg -> operand.foldInto(denominators).unaryMinus()
        is Expr.Binary -> {
            // The left operand folds first, so its denominators are listed before those of the
            // right operand.
            val l = left.foldInto(denominators)
            val q = right.foldInto(denominators)
            when (op) {
                '+' -> l + q
                '-' -> l - q
                '*' -> l * q
                else -> {
                    // A divisor that folds to zero, such as x−x, is rejected before dividing.
                    if (q.num.isZero) throw PolynomialSyntaxError("Делить на ноль нельзя")
                    // Only divisors containing x are recorded; dividing by a number leaves the
                    // list unchanged.
                    if (!q.num.isConstant) denominators += q.num
                    l / q
                }
            }
        }
        is Expr.Pow -> {
            // The exponent folds before the base and must come out as an integer from 0 to 12.
            val n = exponentOf(exponent.foldInto(denominators))
            val b = base.foldInto(denominators)
            // Starting from 1 makes any zero exponent fold to 1.
            var acc = RationalFunction.of(Polynomial.constant(Fraction.ONE))
            try {
                // The result is bounded after each multiplication, so (x^2)^7 fails at the seventh
                // step, where the degree reaches 14.
                repeat(n) { acc = part(acc * b) }
            } catch (e: ArithmeticException) {
                // Arithmetic errors in powers above 6 become PowerOverflow, which fold turns into
                // a degree message; smaller powers rethrow the original error.
                if (n > 6) throw PowerOverflow()
                throw e
            }
            acc
        }
        is Expr.Exp, is Expr.Ln, is Expr.LogA, is Expr.Sqrt, is Expr.Trig, Expr.Pi ->
            throw PolynomialSyntaxError(NOT_POLYNOMIAL)
    }
    // A denominator that survives reduction is recorded as well.
    if (!result.den.isConstant) denominators += result.den
    // Every node's result passes the same degree bound, not just the top one.
    return part(result)
}

/**
 * A sum or difference; every prefix predicate below stops at these, because print wraps such
 * operands in parentheses.
 */
private fun Expr.isSum(): Boolean = this is Expr.Binary && (op == '+' || op == '-')

/**
 * Looks at the leftmost factor of a product chain; a power counts only when its base is a number,
 * as in 2^x.
 */
private fun Expr.startsWithNumber(): Boolean = when (this) {
    is Expr.Num -> true
    is Expr.Binary -> if (isSum()) false else left.startsWithNumber()
    is Expr.Pow -> base is Expr.Num
    else -> false
}

/**
 * For example (−x)·x and (−x)^2 both count, because the leading factor or base is a negation.
 */
private fun Expr.startsWithNeg(): Boolean = when (this) {
    is Expr.Neg -> true
    is Expr.Binary -> if (isSum()) false else left.startsWithNeg()
    is Expr.Pow -> base is Expr.Neg
    else -> false
}

/**
 * Follows only left operands of products and quotients down to a leading ln or log.
 */
private fun Expr.startsWithLn(): Boolean = when (this) {
    is Expr.Ln, is Expr.LogA -> true
    is Expr.Binary -> if (isSum()) false else left.startsWithLn()
    else -> false
}

/**
 * Follows right operands through both '*' and '/', and through negation, to find a trailing ln or
 * log.
 */
private fun Expr.endsWithLn(): Boolean = when (this) {
    is Expr.Ln, is Expr.LogA -> true
    is Expr.Neg -> operand.endsWithLn()
    is Expr.Binary -> (op == '*' && right.endsWithLn()) || (op == '/' && right.endsWithLn())
    else -> false
}

/**
 * Same walk as startsWithLn, for sin, cos and tg.
 */
private fun Expr.startsWithTrig(): Boolean = when (this) {
    is Expr.Trig -> true
    is Expr.Binary -> if (isSum()) false else left.startsWithTrig()
    else -> false
}

/**
 * Unlike endsWithLn, it follows only '*', not '/'.
 */
private fun Expr.endsWithTrig(): Boolean = when (this) {
    is Expr.Trig -> true
    is Expr.Neg -> operand.endsWithTrig()
    is Expr.Binary -> op == '*' && right.endsWithTrig()
    else -> false
}

/**
 * Only a root printed without parentheses counts, as in √x or √5, where a following factor would
 * read as part of the radicand.
 */
private fun Expr.endsWithBareSqrt(): Boolean = when (this) {
    is Expr.Sqrt -> argument is Expr.X || argument is Expr.Num
    is Expr.Neg -> operand.endsWithBareSqrt()
    is Expr.Binary -> op == '*' && right.endsWithBareSqrt()
    else -> false
}

/**
 * For example x·x, x^2 and √x each start with an x or a root.
 */
private fun Expr.startsWithXOrSqrt(): Boolean = when (this) {
    is Expr.X, is Expr.Sqrt -> true
    is Expr.Binary -> if (isSum()) false else left.startsWithXOrSqrt()
    is Expr.Pow -> base is Expr.X
    else -> false
}

/**
 * Whether this is a division by x or by one function of x.
 */
private fun Expr.endsWithBareDivisor(): Boolean =
    this is Expr.Binary && op == '/' && right.hasX() &&
        (right is Expr.X || right is Expr.Pow || right is Expr.Exp || right is Expr.Ln ||
            right is Expr.LogA || right is Expr.Sqrt || right is Expr.Trig)

// --- printing ------------------------------------------------------------------------------

/** Render an expression as pieces of the formula. */
fun Expr.pieces(): List<Piece> = merge(print(this))

private fun wrapIf(e: Expr, needed: Boolean): List<Piece> =
    if (needed) listOf(Piece.Plain("(")) + print(e) + Piece.Plain(")") else print(e)

/**
 * Quotients wrap their right side unless it is a single atom-like node, so x/x² stays bare but
 * x/(2x) gets parentheses.
 */
private fun print(e: Expr): List<Piece> = when (e) {
    is Expr.Num -> listOf(Piece.Plain(e.value.short()))
    // The variable always prints as the letter x, whatever name the tree gives it.
    Expr.X -> listOf(Piece.Plain("x"))
    is Expr.Neg -> listOf(Piece.Plain("\u2212")) + wrapIf(e.operand, e.operand.isSum())
    is Expr.Binary -> when (e.op) {
        '+' -> print(e.left) + Piece.Plain(" + ") + print(e.right)
        '-' -> print(e.left) + Piece.Plain(" \u2212 ") + wrapIf(e.right, e.right.isSum())
        '*' -> {
            // A left factor like 1/x is wrapped before a non-number, so that (1/x)x isn't read as
            // 1/(xx). Before a number the dot is separator enough, giving 1/x · 2.
            val wrapLeft = e.left.isSum() || (!e.right.startsWithNumber() && e.left.endsWithBareDivisor())
            val l = wrapIf(e.left, wrapLeft)
            // A negative right factor is wrapped, so x·(−2) prints as x(−2).
            val r = wrapIf(e.right, e.right.isSum() || e.right.startsWithNeg())
            // A number on the right, or a factor after ln or a trig function, is set off by a dot.
            when {
                // For example x·2 prints as x · 2 instead of x2.
                e.right.startsWithNumber() -> l + Piece.Plain(" \u00b7 ") + r
                (e.left.endsWithLn() || e.left.endsWithTrig()) && !wrapLeft -> l + Piece.Plain(" \u00b7 ") + r
                // A bare root followed by x or another root is set off by a dot.
                e.left.endsWithBareSqrt() && !wrapLeft && e.right.startsWithXOrSqrt() ->
                    l + Piece.Plain(" \u00b7 ") + r
                // Gives x ln x, but a bare number joins directly, giving 2ln x.
                e.right.startsWithLn() && e.left !is Expr.Num -> l + Piece.Plain(" ") + r
                // A space follows x or a superscript, as in x sin x or x² sin x; otherwise the
                // factor joins directly, as in 2sin x.
                e.right.startsWithTrig() && (l.last() is Piece.Sup || l.last().text.endsWith("x")) ->
                    l + Piece.Plain(" ") + r
                else -> l + r
            }
        }
        else -> wrapIf(e.left, e.left.isSum() || (e.left is Expr.Neg && !e.left.operand.isSum())) +
            Piece.Plain("/") +
            wrapIf(
                e.right,
                e.right !is Expr.Num && e.right !is Expr.X && e.right !is Expr.Pow &&
                    e.right !is Expr.Exp && e.right !is Expr.Ln && e.right !is Expr.LogA &&
                    e.right !is Expr.Sqrt && e.right !is Expr.Pi && e.right !is Expr.Trig,
            )
    }
    is Expr.Pow -> if (e.exponent.hasX()) {
        // A base with x in the exponent is wrapped unless it is a whole number, so 2^x prints bare
        // but (1/2)^x keeps its parentheses.
        val wrap = e.base !is Expr.Num || e.base.value.short().contains('/')
        wrapIf(e.base, wrap) + Piece.Sup(superscript(print(e.exponent)))
    } else {
        // A constant exponent is either a number's text or the whole expression flattened into one
        // parenthesised string, with nested superscripts written as ^.
        val exponentText = (e.exponent as? Expr.Num)?.value?.short()
            ?: ("(" + print(e.exponent).joinToString("") { if (it is Piece.Sup) "^" + it.text else it.text } + ")")
        wrapIf(e.base, e.base !is Expr.X && e.base !is Expr.Num) + Piece.Sup(exponentText)
    }
    is Expr.Exp -> listOf(Piece.Plain("e"), Piece.Sup(superscript(print(e.power))))
    is Expr.Ln -> when (e.argument) {
        is Expr.X, is Expr.Num -> listOf(Piece.Plain("ln ")) + print(e.argument)
        is Expr.Pow -> if (e.argument.base is Expr.X) listOf(Piece.Plain("ln ")) + print(e.argument)
            else listOf(Piece.Plain("ln(")) + print(e.argument) + Piece.Plain(")")
        else -> listOf(Piece.Plain("ln(")) + print(e.argument) + Piece.Plain(")")
    }
    // π is drawn as its Unicode symbol.
    Expr.Pi -> listOf(Piece.Plain("\u03C0"))
    is Expr.LogA -> {
        // Base 10 is written lg with no subscript; any other base is written log with baseText as
        // the subscript.
        val name = if (e.base == Fraction.of(10)) listOf(Piece.Plain("lg"))
            else listOf(Piece.Plain("log"), Piece.Sub(e.baseText))
        when (e.argument) {
            is Expr.X, is Expr.Num -> name + Piece.Plain(" ") + print(e.argument)
            else -> name + Piece.Plain("(") + print(e.argument) + Piece.Plain(")")
        }
    }
    is Expr.Trig ->
        if (e.argument is Expr.X) listOf(Piece.Plain("${e.fn.text} x"))
        else listOf(Piece.Plain("${e.fn.text}(")) + print(e.argument) + Piece.Plain(")")
    is Expr.Sqrt -> when (e.argument) {
        is Expr.X, is Expr.Num -> listOf(Piece.Plain("\u221A")) + print(e.argument)
        else -> listOf(Piece.Plain("\u221A(")) + print(e.argument) + Piece.Plain(")")
    }
}

/**
 * Flattens pieces into one superscript string: inner squares and cubes become ² and ³, and any
 * other inner superscript falls back to ^text. For example e^(x^2) becomes e with superscript x².
 */
fun superscript(pieces: List<Piece>): String = pieces.joinToString("") {
    when {
        it is Piece.Sup && it.text == "2" -> "\u00B2"
        it is Piece.Sup && it.text == "3" -> "\u00B3"
        it is Piece.Sup -> "^" + it.text
        else -> it.text
    }
}
