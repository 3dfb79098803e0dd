package com.mitafen.privera.feature.fractions.presentation

import com.mitafen.privera.core.fractions.FracOp
import com.mitafen.privera.core.fractions.FracResult
import com.mitafen.privera.core.fractions.Operand
import com.mitafen.privera.core.fractions.PercentTask
import com.mitafen.privera.feature.fractions.FractionsMode
import com.mitafen.privera.feature.fractions.PERCENT_EXAMPLE

/**
 * MVI-контракт калькулятора дробей: типы состояния, намерений и побочных эффектов.
 */
object FractionsContract {

    /** Три вкладки калькулятора. */
    enum class Tab(val title: String) {
        /**
         * Declaration order fixes ordinal(); State defaults to OPS.
         */
        OPS("Действия"), REDUCE("Сокращение"), PERCENT("Проценты")
    }

    /** Какой операнд правится вводом: первый, второй или единственный. */
    enum class Slot { A, B, SINGLE }

    /** Ячейка ввода смешанного числа: целая часть, числитель или знаменатель. */
    enum class Cell { WHOLE, NUM, DEN }

    /** Полное состояние экрана: вкладка, операнды/поле процента и последний результат. */
    data class State(
        val tab: Tab = Tab.OPS,
        val op: FracOp = FracOp.ADD,
        val a: Operand = FractionsMode.ADD.a,
        val b: Operand = FractionsMode.ADD.b,
        val single: Operand = FractionsMode.REDUCE.a,
        val task: PercentTask = PERCENT_EXAMPLE.first,
        // Поля ввода процентных вкладок; по умолчанию — стартовый пример.
        val first: String = PERCENT_EXAMPLE.second,
        val second: String = PERCENT_EXAMPLE.third,
        // Последний результат; по умолчанию — пустая проблема.
        val result: FracResult = FracResult.Problem(""),
        val step: Int? = null,
        /** Признак открытия экрана. */
        val opened: Boolean = false,
    )

    /** Намерения — всё то, что пользователь может сделать с экраном. */
    sealed interface Intent {
        /** Открытие экрана в заданном режиме. */
        data class Open(val mode: String) : Intent
        /**
         * State keeps the operands and percent fields of every tab side by side, so a tab switch
         * does not overwrite another tab's input.
         */
        data class SetTab(val tab: Tab) : Intent
        data class SetOp(val op: FracOp) : Intent
        /**
         * Text arrives raw, not parsed; SINGLE targets State.single, while A and B target the two
         * operands used by the OPS tab.
         */
        data class SetCell(val slot: Slot, val cell: Cell, val text: String) : Intent
        data object Swap : Intent
        data class SetTask(val task: PercentTask) : Intent
        /**
         * Percent inputs stay as strings, matching State.first and State.second.
         */
        data class SetFirst(val text: String) : Intent
        data class SetSecond(val text: String) : Intent
        /**
         * Step navigation intents; State.step starts as null.
         */
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    /** Пустой маркер побочных эффектов. */
    interface SideEffect
}
