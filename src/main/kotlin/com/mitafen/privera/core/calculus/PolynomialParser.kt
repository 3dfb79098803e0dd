/*
 * Turns a typed formula into an Expr tree in two passes. tokenize maps characters, including
 * Cyrillic look-alikes, Unicode superscripts and subscripts, and alternative operator glyphs, to
 * Token values. A recursive-descent parser then consumes those tokens by advancing a shared cursor
 * in ParseState. The parser's precedence levels run sum, product, unary, power and atom, and they
 * call each other through function fields stored on that state. Each error is a
 * PolynomialSyntaxError. Errors with incomplete = true mark input that is unfinished but could
 * still become valid.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

object PolynomialParser {
    const val MAX_DEGREE = 6
    /**
     * The bound is inclusive and applies to a literal's value, so 1000 and 1000,00 pass but
     * 1000,01 does not.
     */
    const val MAX_NUMBER = 1000L
    const val MAX_DECIMALS = 2

    private const val SUPERSCRIPTS = "⁰¹²³⁴⁵⁶⁷⁸⁹"
    private const val SUBSCRIPTS = "₀₁₂₃₄₅₆₇₈₉"

    /**
     * Throws if the text has no tokens. After sum returns, any token left over is an error. A
     * stray ")" is reported as an extra bracket, and anything else, such as the 2 in "x 2", as a
     * missing operator.
     */
    fun parse(text: String): Expr {
        val tokens = tokenize(text)
        if (tokens.isEmpty()) throw PolynomialSyntaxError("Введите функцию", incomplete = true)
        val s = ParseState(tokens)
        // The lambdas must be assigned before s.sum() runs. Every rule reaches the others through
        // these lateinit fields, and calling one before assignment throws.
        s.logBase = { parseLogBase(s) }
        s.power = { parsePower(s) }
        s.unary = { parseUnary(s) }
        s.sum = { parseSum(s) }
        val result = s.sum()
        val trailing = peek(s)
        if (trailing != null) {
            if (trailing == Token.Close) {
                throw PolynomialSyntaxError("Лишняя закрывающая скобка")
            }
            missingSign()
        }
        return result
    }

    private sealed interface Token {
        data class Number(val value: Fraction) : Token
        data object X : Token
        data class Op(val op: Char) : Token

        /** Степень, записанная надстрочными цифрами: x². */
        data class Power(val exponent: Int) : Token
        data object Open : Token
        data object Close : Token
        data object E : Token
        data object Ln : Token
        data object Sqrt : Token
        data class Trig(val fn: TrigFn) : Token
        data object Pi : Token
        data object Log : Token
        data object Lg : Token
        data object Underscore : Token

        /** Подстрочное число: ₂ в log₂x. */
        data class SubNumber(val value: Fraction) : Token
    }

    /**
     * The message hardcodes the value of MAX_NUMBER.
     */
    private fun tooBig() = PolynomialSyntaxError("Числа — до 1000 по модулю")

    private fun tokenize(text: String): List<Token> {
        val out = mutableListOf<Token>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c.isWhitespace() -> i++
                c.isDigit() || (isSeparator(text, i) && isDigitAt(text, i + 1)) -> {
                    var j = i
                    while (isDigitAt(text, j)) j++
                    var intPart = text.substring(i, j)
                    var fracPart = ""
                    if (isSeparator(text, j) && isDigitAt(text, j + 1)) {
                        j++
                        val f0 = j
                        while (isDigitAt(text, j)) j++
                        fracPart = text.substring(f0, j)
                        // A second separator followed by a digit, as in "1.2.3", is rejected
                        // rather than being split into two numbers.
                        if (isSeparator(text, j) && isDigitAt(text, j + 1)) {
                            throw PolynomialSyntaxError("Лишняя запятая в числе")
                        }
                    }
                    if (fracPart.length > MAX_DECIMALS) {
                        throw PolynomialSyntaxError("Не больше $MAX_DECIMALS знаков после запятой")
                    }
                    // Leading zeros are dropped so they do not count toward the length limit. For
                    // "0,05", intPart plus fracPart is "005", which becomes "5" with denominator
                    // 100.
                    val digits = (intPart + fracPart).trimStart('0').ifEmpty { "0" }
                    // This length check runs before toLong. It keeps arbitrarily long digit
                    // strings out of the conversion, and the exact bound is checked on the next
                    // lines.
                    if (digits.length > 7) throw tooBig()
                    var denominator = 1L
                    repeat(fracPart.length) { denominator *= 10 }
                    val value = Fraction.of(digits.toLong(), denominator)
                    if (value > Fraction.of(MAX_NUMBER)) throw tooBig()
                    out += Token.Number(value)
                    i = j
                }
                // Cyrillic х and е are accepted alongside their Latin look-alikes.
                c == 'x' || c == 'X' || c == 'х' || c == 'Х' -> {
                    out += Token.X; i++
                }
                c == 'e' || c == 'E' || c == 'е' || c == 'Е' -> {
                    out += Token.E; i++
                }
                (c == 'l' || c == 'L') && text.getOrNull(i + 1) == 'n' -> {
                    out += Token.Ln; i += 2
                }
                (c == 'l' || c == 'L') && text.getOrNull(i + 1) == 'N' -> {
                    out += Token.Ln; i += 2
                }
                // This case comes after the ln cases, so "ln" is never read as the start of "log".
                text.startsWith("log", i, ignoreCase = true) -> { out += Token.Log; i += 3 }
                text.startsWith("lg", i, ignoreCase = true) -> { out += Token.Lg; i += 2 }
                c == '_' -> { out += Token.Underscore; i++ }
                c in SUBSCRIPTS -> {
                    var v = 0L
                    val s = i
                    // Consecutive subscript digits form one decimal number, with each digit's
                    // value taken as its index in SUBSCRIPTS. For example, ₁₆ gives 1·10+6 = 16.
                    // Five or more digits are rejected.
                    while (i < text.length && text[i] in SUBSCRIPTS) {
                        v = v * 10 + SUBSCRIPTS.indexOf(text[i]); i++
                    }
                    if (i - s > 4) throw tooBig()
                    out += Token.SubNumber(Fraction.of(v))
                }
                // одиночная l в конце ввода — начало ln, log или lg
                (c == 'l' || c == 'L') && text.substring(i + 1).isBlank() ->
                    throw PolynomialSyntaxError("Дописите выражение", incomplete = true)
                c == '√' -> { out += Token.Sqrt; i++ }
                text.startsWith("sqrt", i, ignoreCase = true) -> { out += Token.Sqrt; i += 4 }
                (c == 'π' || text.startsWith("pi", i, ignoreCase = true)) -> { out += Token.Pi; i += if (c == 'π') 1 else 2 }
                text.startsWith("sin", i, ignoreCase = true) -> { out += Token.Trig(TrigFn.SIN); i += 3 }
                text.startsWith("cos", i, ignoreCase = true) -> { out += Token.Trig(TrigFn.COS); i += 3 }
                text.startsWith("tan", i, ignoreCase = true) -> { out += Token.Trig(TrigFn.TG); i += 3 }
                text.startsWith("tg", i, ignoreCase = true) -> { out += Token.Trig(TrigFn.TG); i += 2 }
                // This applies only when the rest of the input, trimmed and lowercased, is a
                // prefix of a known name. "si" at the end is unfinished, while "si+1" or "sx" fall
                // through to the "only x" error.
                c.isLetter() && NAMES.any { it.startsWith(text.substring(i).trimEnd().lowercase()) } ->
                    throw PolynomialSyntaxError("Дописите выражение", incomplete = true)
                c.isLetter() -> throw PolynomialSyntaxError("Переменная — только x")
                c in SUPERSCRIPTS -> {
                    var v = 0; val s = i
                    // Superscripts are read as a decimal number in the same way as subscripts. One
                    // or two digits are accepted, and three or more are rejected with the degree
                    // message.
                    while (i < text.length && text[i] in SUPERSCRIPTS) {
                        v = v * 10 + SUPERSCRIPTS.indexOf(text[i]); i++
                    }
                    if (i - s > 2) throw PolynomialSyntaxError("Степень многочлена — не больше $MAX_DEGREE")
                    out += Token.Power(v)
                }
                c == '+' -> { out += Token.Op('+'); i++ }
                // ASCII hyphen, Unicode minus and en dash all become one '-' operator. Similarly,
                // '·' and '×' map to '*', and ':' maps to '/'.
                c == '-' || c == '−' || c == '–' -> { out += Token.Op('-'); i++ }
                c == '*' || c == '·' || c == '×' -> { out += Token.Op('*'); i++ }
                c == '/' || c == ':' -> { out += Token.Op('/'); i++ }
                c == '^' -> { out += Token.Op('^'); i++ }
                // Square brackets are treated the same as parentheses, so "[x+1)" is accepted.
                c == '(' || c == '[' -> { out += Token.Open; i++ }
                c == ')' || c == ']' -> { out += Token.Close; i++ }
                isSeparator(text, i) -> {
                    // одинокая запятая/точка в тексте: «2x+3,» — не значок незнакомый, а недописанное выражение
                    if (text.substring(i + 1).isBlank()) throw PolynomialSyntaxError("Дописите выражение", incomplete = true)
                    throw PolynomialSyntaxError("Незнакомый знак «$c»")
                }
                else -> throw PolynomialSyntaxError("Незнакомый знак «$c»")
            }
        }
        return out
    }

    /**
     * Returns null at the end of the tokens. Callers treat null as unfinished input.
     */
    private fun peek(s: ParseState): Token? = s.tokens.getOrNull(s.pos)

    private fun isSeparator(text: String, at: Int): Boolean =
        at < text.length && (text[at] == ',' || text[at] == '.')

    private fun isDigitAt(text: String, index: Int): Boolean =
        index < text.length && text[index].isDigit()

    private fun incomplete(): Nothing =
        throw PolynomialSyntaxError("Дописите выражение", incomplete = true)

    private fun missingSign(): Nothing =
        throw PolynomialSyntaxError("Между частями выражения не хватает знака")

    // sum/unary/power/logBase — взаимно рекурсивные правила разбора,
    // вызываются через функции состояния

    private class ParseState(val tokens: List<Token>) {
        // This is the index of the next unread token. Each rule advances it past exactly the
        // tokens it consumes.
        var pos = 0
        lateinit var sum: () -> Expr
        lateinit var unary: () -> Expr
        lateinit var power: () -> Expr
        lateinit var logBase: () -> Pair<Fraction, String>
    }

    /**
     * Every token kind has a branch, and the non-atom kinds produce targeted errors instead of a
     * generic one.
     */
    private fun parseAtom(s: ParseState): Expr = when (val t = peek(s) ?: incomplete()) {
        is Token.Number -> {
            s.pos++; Expr.Num(t.value)
        }

        Token.X -> {
            s.pos++; Expr.X
        }

        Token.Open -> {
            s.pos++
            val inner = s.sum()
            // After an inner sum, a missing ")" at the end of input counts as unfinished, while
            // any other token means an operator is missing.
            when (val c = peek(s)) {
                Token.Close -> s.pos++
                null -> incomplete()
                else -> missingSign()
            }
            inner
        }

        Token.Close -> throw PolynomialSyntaxError("Лишняя закрывающая скобка")
        is Token.Op -> throw PolynomialSyntaxError("Не хватает числа или x перед «${t.op}»")
        is Token.Power -> throw PolynomialSyntaxError("Степень стоит после числа, x или скобки")
        Token.E -> {
            s.pos++
            when (val n = peek(s)) {
                // After "e^", the exponent is parsed by unary so that e^-x works. A superscript
                // after e, as in e², becomes Exp(Num(2)).
                Token.Op('^') -> {
                    s.pos++; Expr.Exp(s.unary())
                }
                is Token.Power -> {
                    s.pos++; Expr.Exp(Expr.Num(Fraction.of(n.exponent.toLong())))
                }
                null -> incomplete()
                else -> throw PolynomialSyntaxError("e — только основание степени с x: e^x")
            }
        }

        Token.Ln -> {
            s.pos++
            if (peek(s) == null) incomplete()
            // The argument is parsed at power level, so "ln x²" becomes Ln(Pow(x, 2)), while "ln
            // x·x" multiplies Ln(x) by x.
            Expr.Ln(s.power())
        }

        Token.Sqrt -> {
            s.pos++
            if (peek(s) == null) incomplete()
            Expr.Sqrt(s.power())
        }

        is Token.Trig -> {
            s.pos++
            val exp = when (val n = peek(s)) {
                Token.Op('^') -> {
                    s.pos++; s.unary()
                }
                is Token.Power -> {
                    s.pos++; Expr.Num(Fraction.of(n.exponent.toLong()))
                }
                else -> null
            }
            if (peek(s) == null) incomplete()
            val arg = Expr.Trig(t.fn, s.power())
            if (exp != null) Expr.Pow(arg, exp) else arg
        }

        Token.Pi -> {
            s.pos++; Expr.Pi
        }

        Token.Log, Token.Lg -> {
            s.pos++
            val base = if (t == Token.Lg) Fraction.of(10L) to "10" else s.logBase()
            if (peek(s) == null) incomplete()
            // аргумент log — одиночный множитель или скобки, не всё произведение:
            // sin(...)·(lg x) ≠ (sin(...)·lg x)
            Expr.LogA(base.first, s.power(), base.second)
        }

        Token.Underscore -> throw PolynomialSyntaxError("Незнакомый знак «_»")
        is Token.SubNumber -> throw PolynomialSyntaxError("Нижний индекс — только у основания логарифма: log_2 x")
    }

    // Произведение: явные * и /, а также неявное умножение перед x, скобкой,
    // функцией или константой
    private fun parseProduct(s: ParseState): Expr {
        // Operands after an explicit * or / are parsed by unary, so "2*-x" is allowed. Operators
        // associate to the left, so "6/2x" gives (6/2)·x.
        var left = s.unary()
        while (true) {
            when (peek(s)) {
                Token.Op('*') -> {
                    s.pos++; left = Expr.Binary('*', left, s.unary())
                }

                Token.Op('/') -> {
                    s.pos++; left = Expr.Binary('/', left, s.unary())
                }

                // Implicit multiplication applies only before these tokens, and its right operand
                // is parsed at power level, so "2x²" is 2·(x²). A number directly after an operand
                // is not treated as a factor, so it ends the product.
                Token.X, Token.Open, Token.E, Token.Ln, Token.Sqrt, is Token.Trig, Token.Pi, Token.Log, Token.Lg ->
                    left = Expr.Binary('*', left, s.power())

                Token.Underscore -> throw PolynomialSyntaxError("Незнакомый знак «_»")
                is Token.SubNumber -> throw PolynomialSyntaxError("Нижний индекс — только у основания логарифма: log_2 x")
                else -> return left
            }
        }
    }

    private fun parseSum(s: ParseState): Expr {
        var left = parseProduct(s)
        while (true) {
            // Only + and - continue a sum, and they are combined left to right, so "1-2+3" is
            // (1-2)+3.
            val sign = (peek(s) as? Token.Op)?.op
                ?.takeIf { it == '+' || it == '-' } ?: return left
            s.pos++
            left = Expr.Binary(sign, left, parseProduct(s))
        }
    }

    /**
     * A leading minus binds more loosely than a power, so "-x²" is Neg(Pow(x, 2)). A unary plus
     * leaves no node in the tree.
     */
    private fun parseUnary(s: ParseState): Expr = when (peek(s)) {
        Token.Op('-') -> {
            s.pos++; Expr.Neg(s.unary())
        }
        Token.Op('+') -> {
            s.pos++; s.unary()
        }
        else -> s.power()
    }

    private fun parseLogBase(s: ParseState): Pair<Fraction, String> {
        // The underscore is optional, so "log_2 x", "log₂x" and "log 2 x" all give base 2.
        if (peek(s) == Token.Underscore) s.pos++
        val base = when (val b = peek(s) ?: incomplete()) {
            is Token.Number -> {
                s.pos++; Expr.Num(b.value)
            }

            is Token.SubNumber -> {
                s.pos++; Expr.Num(b.value)
            }

            // A bracketed base is accepted only if it contains no x. For example, log(x) x is
            // rejected with the hint to give a base.
            Token.Open -> parseAtom(s).takeUnless { it.hasX() }
                ?: throw PolynomialSyntaxError("Укажите основание: log_2(x) или lg(x)")

            Token.E -> throw PolynomialSyntaxError("Логарифм по основанию e пишется ln: ln(x)")
            Token.Pi -> throw PolynomialSyntaxError("Основание логарифма — положительное число, не 1")
            else -> throw PolynomialSyntaxError("Укажите основание: log_2(x) или lg(x)")
        }
        // основание должно сводиться к постоянному многочлену
        val value = try {
            base.toPolynomial().takeIf { it.isConstant }?.coefficient(0)
        } catch (e: PolynomialSyntaxError) {
            null
        }
            ?: throw PolynomialSyntaxError("Основание логарифма — положительное число, не 1")
        // The base value must be positive and different from 1. Zero, negatives and 1 are all
        // rejected.
        if (value <= Fraction.ZERO || value == Fraction.ONE)
            throw PolynomialSyntaxError("Основание логарифма — положительное число, не 1")
        // A plain number is labelled through value.short(). A bracketed base is labelled from its
        // pieces' text instead.
        val label = if (base is Expr.Num) value.short()
            else base.pieces().joinToString("") { it.text }
        return value to label
    }

    // степени: знаковая ^ или записанная — ² ³, правая ассоциативность
    private fun parsePower(s: ParseState): Expr {
        var base = parseAtom(s)
        // Superscripts keep wrapping the current base, so "(x²)³" gives Pow(Pow(x, 2), 3).
        while (true) when (val t = peek(s)) {
            is Token.Power -> {
                s.pos++
                base = Expr.Pow(base, Expr.Num(Fraction.of(t.exponent.toLong())))
            }
            Token.Op('^') -> {
                // '^' ends the loop. Its exponent is parsed by unary, which recurses back into
                // power, making x^2^3 equal to x^(2^3) and x^-1 valid.
                s.pos++; return Expr.Pow(base, s.unary())
            }
            else -> return base
        }
    }

    /**
     * This list is used only for the unfinished-word check in tokenize. ln is absent because a
     * trailing l is handled separately.
     */
    private val NAMES = listOf("sqrt", "sin", "cos", "tan", "tg", "pi", "log", "lg")

}
