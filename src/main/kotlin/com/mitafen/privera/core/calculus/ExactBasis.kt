package com.mitafen.privera.core.calculus

/** Базисный элемент `√n·π^j`; n свободен от квадратов, n = 1 означает отсутствие радикала. */
data class ExactBasis(val n: Long, val j: Int)
