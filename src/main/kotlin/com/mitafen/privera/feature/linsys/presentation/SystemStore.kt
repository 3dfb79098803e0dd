/*
 * Turns calculator intents into state. Any input change (opening, either line, the method) goes
 * through recompute, which solves the system again and leaves step mode. The step intents only
 * move the visible step, and only a Done result can start them.
 */
package com.mitafen.privera.feature.linsys.presentation

import com.mitafen.privera.core.linsys.LinearSystem
import com.mitafen.privera.core.linsys.SystemMethod
import com.mitafen.privera.core.linsys.SystemResult
import com.mitafen.privera.core.mvi.Store

/**
 * MVI-хранилище [SystemContract]: переводит намерения в состояние, пересчитывая
 * ядром [LinearSystem] каждый изменённый вход. Не содержит алгебры --- только
 * ведёт учебные шаги и сбрасывает их при любом изменении исходных данных.
 */
class SystemStore : Store<SystemContract.State, SystemContract.Intent, SystemContract.SideEffect>(SystemContract.State()) {

    override fun dispatch(intent: SystemContract.Intent) = when (intent) {
        is SystemContract.Intent.Open -> if (!state.value.opened) {
            // An unknown name gives null, so the current method stays but the tab is still marked
            // opened.
            val method = SystemMethod.entries.find { it.name == intent.method }
            recompute { s -> (if (method != null) s.copy(method = method) else s).copy(opened = true) }
        } else Unit
        is SystemContract.Intent.SetFirst -> recompute { it.copy(first = intent.text.take(40)) }
        is SystemContract.Intent.SetSecond -> recompute { it.copy(second = intent.text.take(40)) }
        is SystemContract.Intent.SetMethod -> recompute { it.copy(method = intent.method) }
        SystemContract.Intent.StartSteps -> update {
            if (it.result is SystemResult.Done) it.copy(step = 1) else it
        }
        SystemContract.Intent.Next -> update {
            val total = (it.result as? SystemResult.Done)?.layout?.captions?.size
            // The step stops at the caption count: with 3 captions, step 3 stays 3. A null step
            // stays null, and if the result is not Done the step does not move.
            it.copy(step = it.step?.let { s -> minOf(s + 1, total ?: s) })
        }
        // The step never goes below 1.
        SystemContract.Intent.Back -> update { it.copy(step = it.step?.let { s -> maxOf(s - 1, 1) }) }
        SystemContract.Intent.ShowAll -> update { it.copy(step = null) }
    }

    /** Меняет данные, пересчитывает результат и гасит учебные шаги до перезапуска. */
    private fun recompute(change: (SystemContract.State) -> SystemContract.State) = update {
        val next = change(it)
        // The old step count belonged to the previous result, so it is cleared here.
        next.copy(result = LinearSystem.solve(next.first, next.second, next.method), step = null)
    }
}
