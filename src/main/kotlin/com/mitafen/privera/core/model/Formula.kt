package com.mitafen.privera.core.model

/**
 * A formula: title, the equation, its variables, and the RPN form used to
 * compute it.
 */
public data class Formula(
    val title: String,
    val equation: String,
    val variables: List<FormulaVariable>,
    val rpn: List<RpnToken>,
)
