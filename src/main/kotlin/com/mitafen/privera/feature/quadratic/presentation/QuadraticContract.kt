package com.mitafen.privera.feature.quadratic.presentation

import com.mitafen.privera.core.quadratic.QuadraticResult
import com.mitafen.privera.core.quadratic.QuadraticSolver

/**
 * MVI-контракт калькулятора квадратного уравнения ax² + bx + c = 0.
 *
 * [State.coefficients] хранит введённые a, b, c как строки; [State.step] — номер
 * шага пошагового хода или `null`, когда показано всё решение.
 */
object QuadraticContract {

    /**
     * The default result is the solver's output for three empty inputs, so the initial state
     * matches blank fields.
     */
    data class State(
        val coefficients: List<String> = listOf("", "", ""),
        val result: QuadraticResult = QuadraticSolver.solve("", "", ""),
        val step: Int? = null,
    )

    sealed interface Intent {
        /**
         * index picks the position in coefficients, in the order a, b, c.
         */
        data class SetCoefficient(val index: Int, val value: String) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    interface SideEffect
}
