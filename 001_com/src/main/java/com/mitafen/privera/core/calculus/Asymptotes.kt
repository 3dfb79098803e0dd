package com.mitafen.privera.core.calculus

/** Асимптоты графика дробно-рациональной функции: вертикальные по
 * полюсам, а также частное и остаток от деления.
 *
 * [line] — частное, если его степень не выше 1 (горизонтальная или
 * наклонная асимптота), иначе null. */
internal class Asymptotes(
    /** Полюса (вертикальные асимптоты). */
    val poles: List<RealValue>,
    val quotient: Polynomial,
    val remainder: Polynomial,
) {
    /**
     * Degree 0 gives a horizontal asymptote and degree 1 an oblique one; higher degrees give none.
     */
    val line: Polynomial?
        get() = if (quotient.degree <= 1) quotient else null
}
