/*
 * Holds the coefficient strings and the solver's result, and recomputes the result on every
 * coefficient edit. A nullable step index drives the step-by-step view: edits and ShowAll clear
 * it, StartSteps sets it to 1 only for a Done result, and Next and Back keep it between 1 and the
 * caption count.
 */
package com.mitafen.privera.feature.quadratic.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.quadratic.QuadraticResult
import com.mitafen.privera.core.quadratic.QuadraticSolver

/** Store для ax²+bx+c = 0: ввод коэффициентов пересчитывает решение сразу,
 *  «решение по шагам» открывает разбор по одному шагу. */
class QuadraticStore : Store<QuadraticContract.State, QuadraticContract.Intent, QuadraticContract.SideEffect>(
    QuadraticContract.State()
) {

    override fun dispatch(intent: QuadraticContract.Intent) {
        when (intent) {
            is QuadraticContract.Intent.SetCoefficient -> update {
                // Only the edited slot is replaced, after cleaning, and the solver then reads
                // slots 0, 1 and 2.
                val coefficients = it.coefficients.toMutableList().apply { this[intent.index] = clean(intent.value) }
                it.copy(
                    coefficients = coefficients,
                    result = QuadraticSolver.solve(coefficients[0], coefficients[1], coefficients[2]),
                    step = null,
                )
            }
            QuadraticContract.Intent.StartSteps -> update {
                if (it.result is QuadraticResult.Done) it.copy(step = 1) else it
            }
            QuadraticContract.Intent.Next -> update {
                val done = it.result as? QuadraticResult.Done
                // Without a Done result, the state is returned unchanged.
                val count = done?.layout?.captions?.size ?: return@update it
                // With three captions, step 3 stays 3, and a null step stays null.
                it.copy(step = it.step?.let { current -> minOf(current + 1, count) })
            }
            QuadraticContract.Intent.Back -> update { it.copy(step = it.step?.let { current -> maxOf(current - 1, 1) }) }
            QuadraticContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    /** Оставляет только цифры, одну запятую и ведущий минус; «.» считаем запятой. */
    private fun clean(value: String): String {
        val out = StringBuilder()
        for (ch in value.replace('.', ',').replace('−', '-')) {
            when {
                // A minus is kept only as the first character, so "1-2" becomes "12".
                ch == '-' && out.isEmpty() -> out.append(ch)
                // Only the first comma is kept, so "1,2,3" becomes "1,23".
                ch == ',' && ',' !in out -> out.append(ch)
                ch in '0'..'9' -> out.append(ch)
            }
        }
        return out.toString().take(10)
    }
}
