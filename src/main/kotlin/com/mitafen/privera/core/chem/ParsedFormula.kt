package com.mitafen.privera.core.chem

/** Разобранная формула. Помимо числа атомов — устройство записи. */
data class ParsedFormula(
    val tokens: List<FormulaToken>,
    val atoms: Map<String, Int>,
    val hasBrackets: Boolean,
    /** Кристаллизационная вода. */
    val hydrates: List<String>,
)
