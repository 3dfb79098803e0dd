package com.mitafen.privera.feature.linsys.presentation

import com.mitafen.privera.core.linsys.LinearSystem
import com.mitafen.privera.core.linsys.SystemMethod
import com.mitafen.privera.core.linsys.SystemResult

/**
 * MVI-контракт Калькулятора систем уравнений: обе строки, метод и пошаговый
 * режим --- в [State]; [Intent] меняют их в [SystemStore]. Вычисление идёт
 * через ядро [LinearSystem].
 */
object SystemContract {

    /**
     * The default result is the solver's output for two empty lines with the default method, so a
     * result exists before any input.
     */
    data class State(
        val first: String = "",
        val second: String = "",
        val method: SystemMethod = SystemMethod.SUBSTITUTION,
        /** Актуальный результат; пересчитывается при каждом изменении входа. */
        val result: SystemResult = LinearSystem.solve("", "", SystemMethod.SUBSTITUTION),
        /** Учебный режим: null --- всё решение сразу, иначе видны шаги 1..step. */
        val step: Int? = null,
        /** Вкладка уже открыта: повторное [Intent.Open] ничего не меняет. */
        val opened: Boolean = false,
    )

    sealed interface Intent {
        /** Открыта вкладка метода [method] (имя [SystemMethod]). */
        data class Open(val method: String) : Intent
        data class SetFirst(val text: String) : Intent
        data class SetSecond(val text: String) : Intent
        data class SetMethod(val method: SystemMethod) : Intent
        /**
         * Ignored unless the current result is Done, since only then are there captions to step
         * through.
         */
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    /**
     * Has no members; the store emits no side effects.
     */
    interface SideEffect
}
