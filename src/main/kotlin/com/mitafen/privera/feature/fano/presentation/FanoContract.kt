package com.mitafen.privera.feature.fano.presentation

import com.mitafen.privera.core.fano.FanoInput
import com.mitafen.privera.core.fano.FanoMode
import com.mitafen.privera.core.fano.FanoResult
import com.mitafen.privera.core.fano.FanoSolver

/** MVI-контракт экрана «Код Фано». */
object FanoContract {
  /** Стартовые значения полей для каждого режима. */
  val EXAMPLES: Map<FanoMode, FanoInput> = mapOf(
    FanoMode.NEW to FanoInput("А 00, Б 010, В 011", "3"),
    FanoMode.WORD to FanoInput(codes = "К 11, Л 101", word = "КОЛОКОЛА"),
    FanoMode.DECODE to FanoInput(codes = "К 10, Л 111, Н 101, О 0, С 001, Т 00",
      chain = "00010; 1001110001; 0011110101"),
  )

  /** Состояние экрана. */
  data class State(
    val mode: FanoMode = FanoMode.NEW,
    /** Текущие поля — отдельно для каждого режима. */
    val inputs: Map<FanoMode, FanoInput> = EXAMPLES,
    /** Итоговый результат. */
    val result: FanoResult = FanoSolver.solve(FanoMode.NEW, EXAMPLES.getValue(FanoMode.NEW)),
    /** `null` = пошаговая анимация выключена; иначе текущий шаг. */
    val step: Int? = null,
  ) {
    /** Поля текущего режима. */
    val input: FanoInput get() = inputs.getValue(mode)
  }

  /** Намерения. */
  sealed interface Intent {
    /** Открыть статью в заданном режиме. */
    data class Open(val mode: String) : Intent
    /** Выбрать режим. */
    data class SetMode(val mode: FanoMode) : Intent
    /** Обновить поле «коды». */
    data class SetCodes(val value: String) : Intent
    /** Обновить поле «количество». */
    data class SetCount(val value: String) : Intent
    /** Обновить поле «макс. длина». */
    data class SetMaxLength(val value: String) : Intent
    /** Обновить поле «слово». */
    data class SetWord(val value: String) : Intent
    /** Обновить поле «цепочка». */
    data class SetChain(val value: String) : Intent
    /** Включить пошаговую анимацию. */
    data object StartSteps : Intent
    /** Перейти к следующему шагу. */
    data object Next : Intent
    /** Перейти к предыдущему шагу. */
    data object Back : Intent
    /** Выйти из пошаговой анимации к результату. */
    data object ShowAll : Intent
  }

  /** Одноразовые эффекты. */
  interface SideEffect
}
