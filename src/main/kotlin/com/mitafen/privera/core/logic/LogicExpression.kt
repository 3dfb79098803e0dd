package com.mitafen.privera.core.logic

/** Not binds tighter than binary operations; atoms are indivisible. */
private const val NOT_PRECEDENCE = 5
/**
 * Must stay above every operator precedence so that variables and constants are never
 * parenthesised.
 */
private const val ATOM_PRECEDENCE = 6

/**
 * A Not operand gets parentheses only when it is a binary operation, since every LogicOp
 * precedence is below 5: ¬(a ∧ b), but ¬a.
 */
private val LogicExpr.precedence: Int
    get() = when (this) {
        is LogicExpr.Variable, is LogicExpr.Constant -> ATOM_PRECEDENCE
        is LogicExpr.Not -> NOT_PRECEDENCE
        is LogicExpr.Binary -> op.precedence
    }

/** Computes the expression for a row of a truth table. */
fun LogicExpr.evaluate(values: Map<String, Boolean>): Boolean =
    when (this) {
        is LogicExpr.Variable -> values.getValue(name)
        is LogicExpr.Constant -> value
        is LogicExpr.Not -> !operand.evaluate(values)
        is LogicExpr.Binary -> op.apply(left.evaluate(values), right.evaluate(values))
    }

/** Renders back to single-line form with «¬» and minimal parentheses. */
fun LogicExpr.print(): String =
    when (this) {
        is LogicExpr.Variable -> name
        is LogicExpr.Constant -> if (value) "1" else "0"
        is LogicExpr.Not -> "¬" + operand.wrapIf(operand.precedence < NOT_PRECEDENCE)
        is LogicExpr.Binary ->
            left.wrapIf(left.precedence < op.precedence) +
                " ${op.symbol} " +
                right.wrapIf(right.precedence <= op.precedence)
    }

/**
 * Binary output reads left-associatively: (a → b) → c prints as a → b → c, while a → (b → c) keeps
 * its parentheses.
 */
private fun LogicExpr.wrapIf(needed: Boolean): String =
    if (needed) "(${print()})" else print()
