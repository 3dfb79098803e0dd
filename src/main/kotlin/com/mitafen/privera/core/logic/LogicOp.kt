package com.mitafen.privera.core.logic

/** Binary operators with their precedence: from tight (∧) to loose (≡). */
enum class LogicOp(val symbol: String, val precedence: Int) {
    /**
     * Values must stay below NOT_PRECEDENCE (5) for print to parenthesise negated binary operands.
     */
    AND("∧", 4),
    OR("∨", 3),
    IMPLIES("→", 2),
    EQUIVALENT("≡", 1);

    fun apply(a: Boolean, b: Boolean): Boolean = when (this) {
        EQUIVALENT -> a == b
        IMPLIES -> !a || b
        OR -> a || b
        AND -> a && b
    }
}
