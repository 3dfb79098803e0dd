package com.mitafen.privera.core.chem

/** Токен формулы для оформления. */
data class FormulaToken(
    val text: String,
    val subscript: Boolean,   // true → подстрочное начертание
)
