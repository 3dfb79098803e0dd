package com.mitafen.privera.feature.radix.presentation

import com.mitafen.privera.core.radix.RadixConverter
import com.mitafen.privera.core.radix.RadixResult

object RadixContract {
    /**
     * Default result is the conversion of the empty number from base 10 to 2, so it matches the
     * default number, from and to fields.
     */
    data class State(
        val number: String = "",
        val from: Int = 10,
        val to: Int = 2,
        val result: RadixResult = RadixConverter.convert("", 10, 2),
        /** Текущий шаг разбора; null — разбор не показан. */
        val step: Int? = null,
    )

    sealed interface Intent {
        /** Открытие экрана с парой систем [from] → [to]. */
        data class Open(val from: Int, val to: Int) : Intent

        /** Новое значение поля ввода числа. */
        data class SetNumber(val value: String) : Intent

        data class SetFrom(val base: Int) : Intent

        data class SetTo(val base: Int) : Intent

        data object Swap : Intent

        /** Запуск пошагового разбора. */
        data object StartSteps : Intent

        data object Next : Intent

        data object Back : Intent

        /** Показать весь разбор сразу. */
        data object ShowAll : Intent
    }

    /**
     * No side effects are declared for this screen yet.
     */
    interface SideEffect
}
