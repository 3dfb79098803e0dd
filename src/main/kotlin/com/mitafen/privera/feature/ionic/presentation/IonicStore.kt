/*
 * Turns screen intents into new states: editing the equation recomputes the result and resets
 * stepping, while the step intents move a 1-based counter through the result's captions.
 */
package com.mitafen.privera.feature.ionic.presentation

import com.mitafen.privera.core.ionic.IonicEquation
import com.mitafen.privera.core.ionic.IonicResult
import com.mitafen.privera.core.mvi.Store

/** Управляет состоянием экрана; уравнение разбирает [IonicEquation]. */
class IonicStore : Store<IonicContract.State, IonicContract.Intent, IonicContract.SideEffect>(
    IonicContract.State(),
) {
    override fun dispatch(intent: IonicContract.Intent) = when (intent) {
        is IonicContract.Intent.SetEquation -> update { s ->
            // Ввод ограничен 120 символами.
            val equation = intent.value.take(120)
            // Step goes back to null because the old step number may exceed the new result's
            // caption count.
            s.copy(equation = equation, result = IonicEquation.compute(equation), step = null)
        }

        IonicContract.Intent.StartSteps -> update { s ->
            if (s.result is IonicResult.Done) s.copy(step = 1) else s
        }

        IonicContract.Intent.Next -> update { s ->
            val last = (s.result as? IonicResult.Done)?.layout?.captions?.size ?: return@update s
            // A null step stays null when not stepping; e.g. with 3 captions, step 3 stays 3.
            s.copy(step = s.step?.let { (it + 1).coerceAtMost(last) })
        }

        IonicContract.Intent.Back -> update { s -> s.copy(step = s.step?.let { (it - 1).coerceAtLeast(1) }) }

        IonicContract.Intent.ShowAll -> update { it.copy(step = null) }
    }
}
