package com.mitafen.privera.core.calculus

/**
 * Ошибка разбора ввода. [incomplete]=true — ввод обрывается и может быть продолжен.
 */
class PolynomialSyntaxError(message: String, val incomplete: Boolean = false) : Exception(message)
