package com.mitafen.privera.core.logic

import androidx.compose.runtime.Immutable

/**
 * Logic expression AST: variables are atoms of propositional logic,
 * operations are Boolean.
 */
sealed interface LogicExpr {
    /**
     * Each variable name needs an entry in the map given to evaluate, or getValue throws.
     */
    @Immutable data class Variable(val name: String) : LogicExpr
    @Immutable data class Constant(val value: Boolean) : LogicExpr
    data class Not(val operand: LogicExpr) : LogicExpr
    @Immutable data class Binary(val op: LogicOp, val left: LogicExpr, val right: LogicExpr) : LogicExpr
}
