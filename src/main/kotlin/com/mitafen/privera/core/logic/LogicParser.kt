package com.mitafen.privera.core.logic

/**
 * Плоский текстовый синтаксис целиком.
 *
 * Синтаксис — обычный, с классическим старшинством операций:
 *
 * ```
 * ≡ или ↔ или <-> или <=> или == или =  (эквивалентность)
 * → или -> или =>  (импликация)
 * ∨ или | или + или «or»/«или»  (дизъюнкция)
 * ∧ или & или * или «and»/«и»  (конъюнкция)
 * ¬ или ! или ~ или - или «not»/«не»  (отрицание)
 * переменная — одна латинская буква; скобки — круглые
 * ```
 *
 * `0` и `1` — константы. Разбор либо даёт дерево, либо бросает [LogicSyntaxError].
 */
object LogicParser {
    /** Лексема; у парсера нет регулярных выражений — только сканирование текста. */
    private sealed interface Token {
        /** Переменная — одна латинская буква. */
        data class Name(val name: String) : Token
        data class Value(val value: Boolean) : Token
        data object Not : Token
        data class Op(val op: LogicOp) : Token
        data object Open : Token
        data object Close : Token
    }

    /** Слова-операции; сравниваются в нижнем регистре. */
    private val words = mapOf(
        "not" to Token.Not, "не" to Token.Not,
        "and" to Token.Op(LogicOp.AND), "и" to Token.Op(LogicOp.AND),
        "or" to Token.Op(LogicOp.OR), "или" to Token.Op(LogicOp.OR),
    )
    private val symbols: List<Pair<String, Token>> = listOf(
        // Длинные знаки стоят раньше коротких: иначе `-` и `=` перехватили бы `->`, `==` и `=>`.
        "<=>" to Token.Op(LogicOp.EQUIVALENT), "<->" to Token.Op(LogicOp.EQUIVALENT),
        "==" to Token.Op(LogicOp.EQUIVALENT), "->" to Token.Op(LogicOp.IMPLIES),
        "=>" to Token.Op(LogicOp.IMPLIES),
        "¬" to Token.Not, "!" to Token.Not, "~" to Token.Not, "-" to Token.Not,
        "∧" to Token.Op(LogicOp.AND), "&" to Token.Op(LogicOp.AND), "*" to Token.Op(LogicOp.AND),
        "∨" to Token.Op(LogicOp.OR), "|" to Token.Op(LogicOp.OR), "+" to Token.Op(LogicOp.OR),
        "→" to Token.Op(LogicOp.IMPLIES),
        "≡" to Token.Op(LogicOp.EQUIVALENT), "↔" to Token.Op(LogicOp.EQUIVALENT),
        "=" to Token.Op(LogicOp.EQUIVALENT),
        "(" to Token.Open, ")" to Token.Close,
    )

    private fun tokenize(text: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            when {
                ch.isWhitespace() -> { i++ }
                // Each digit is its own token, so "10" gives two constants and fails in parse.
                ch == '0' || ch == '1' -> { tokens += Token.Value(ch == '1'); i++ }
                ch.isLetter() -> {
                    // Слово читается целиком; сначала ищется среди слов-операций
                    // без учёта регистра, иначе это должна быть одна латинская буква.
                    val start = i
                    // Adjacent letters form one word, so "ab" is rejected rather than read as two
                    // variables.
                    while (i < text.length && text[i].isLetter()) i++
                    val word = text.substring(start, i)
                    // Lowercasing lets "AND" or "Или" match. The single Cyrillic letter "и" is
                    // always an operator, never a variable.
                    tokens += words[word.lowercase()] ?: run {
                        val single = word.length == 1 && (ch in 'a'..'z' || ch in 'A'..'Z')
                        if (!single) throw LogicSyntaxError("Переменная — одна латинская буква: «$word» не подходит")
                        Token.Name(word)
                    }
                }
                else -> {
                    val (symbol, token) = symbols.firstOrNull { text.startsWith(it.first, i) }
                        ?: throw LogicSyntaxError("Незнакомый знак «$ch»")
                    tokens += token
                    i += symbol.length
                }
            }
        }
        return tokens
    }

    /** Разобрать [text] или бросить [LogicSyntaxError] с описанием ошибки. */
    fun parse(text: String): LogicExpr {
        val tokens = tokenize(text)
        // Input of only whitespace also ends up here.
        if (tokens.isEmpty()) throw LogicSyntaxError("Введите выражение")
        var pos = 0

        fun describe(token: Token?): String = when (token) {
            null -> "конец выражения"
            is Token.Name -> "«${token.name}»"
            is Token.Value -> "«${if (token.value) 1 else 0}»"
            Token.Not -> "«¬»"
            is Token.Op -> "«${token.op.symbol}»"
            Token.Open -> "«(»"
            Token.Close -> "«)»"
        }

        // Внутри скобок снова разбирается полное выражение, поэтому оно задаётся позже.
        lateinit var parseExpression: () -> LogicExpr

        fun parseBinary(level: Int, operand: () -> LogicExpr): LogicExpr {
            var left = operand()
            while (true) {
                val op = (tokens.getOrNull(pos) as? Token.Op)?.op
                // Only operators of exactly this level are taken, and any other level ends the
                // loop for the caller. Chains are therefore left-associative: "a→b→c" becomes
                // (a→b)→c.
                if (op?.precedence == level) {
                    pos++
                    left = LogicExpr.Binary(op, left, operand())
                } else {
                    return left
                }
            }
        }

        fun parseUnary(): LogicExpr {
            // pos advances before the check, so on an error prev is the token just before the bad
            // one. At the start, getOrNull(-1) gives null.
            val token = tokens.getOrNull(pos); val prev = tokens.getOrNull(pos - 1); pos++
            return when (token) {
                is Token.Name -> LogicExpr.Variable(token.name)
                is Token.Value -> LogicExpr.Constant(token.value)
                // Negation binds tighter than any binary operator and may repeat, so "!!a∧b" is
                // (¬¬a)∧b.
                Token.Not -> LogicExpr.Not(parseUnary())
                Token.Open -> {
                    val inner = parseExpression()
                    if (tokens.getOrNull(pos) != Token.Close) throw LogicSyntaxError("Не хватает закрывающей скобки")
                    pos++; inner
                }
                else -> throw LogicSyntaxError(
                    if (prev == null) "Выражение не может начинаться с ${describe(token)}"
                    else "После ${describe(prev)} нужна переменная или скобка",
                )
            }
        }
        // Each level takes the next tighter one as its operand, in the order unary, conjunction,
        // disjunction, implication, equivalence.
        val parseConj = { parseBinary(LogicOp.AND.precedence, ::parseUnary) }
        val parseDisj = { parseBinary(LogicOp.OR.precedence, parseConj) }
        val parseImplication = { parseBinary(LogicOp.IMPLIES.precedence, parseDisj) }
        // This must be assigned before the call below, because a parenthesis in parseUnary calls
        // it.
        parseExpression = { parseBinary(LogicOp.EQUIVALENT.precedence, parseImplication) }

        val result = parseExpression()
        // A leftover token means the input was not fully consumed. It is either a stray ')' or two
        // operands side by side, as in "a b".
        when (val rest = tokens.getOrNull(pos)) {
            null -> {}
            Token.Close -> throw LogicSyntaxError("Лишняя закрывающая скобка")
            else -> throw LogicSyntaxError("Между частями выражения не хватает знака перед ${describe(rest)}")
        }
        return result
    }
}
