/*
 * Holds the state of an information-volume solver screen and turns each intent into a new state
 * through update. Field and unit edits go through edit, which calls recompute only when the input
 * actually changes. Recompute applies the change, reruns InfoVolumeSolver.solve on the resulting
 * mode and input, and clears the step. The step intents then move through the captions of a Done
 * result without solving again.
 */
package com.mitafen.privera.feature.infovolume.presentation

import androidx.compose.runtime.internal.StabilityInferred
import com.mitafen.privera.core.infovolume.InfoField
import com.mitafen.privera.core.infovolume.InfoInput
import com.mitafen.privera.core.infovolume.InfoMode
import com.mitafen.privera.core.infovolume.InfoResult
import com.mitafen.privera.core.infovolume.InfoVolumeSolver
import com.mitafen.privera.core.mvi.Store

@StabilityInferred(parameters = 0)
class InfoVolumeStore :
    Store<InfoVolumeContract.State, InfoVolumeContract.Intent, InfoVolumeContract.SideEffect>(
        InfoVolumeContract.State(),
    ) {

    /**
     * Makes Open act only on its first dispatch, so a repeated Open does not override a mode
     * chosen since then.
     */
    private var opened = false

    override fun dispatch(intent: InfoVolumeContract.Intent) {
        when (intent) {
            is InfoVolumeContract.Intent.Open -> {
                if (!opened) {
                    opened = true
                    // A mode name that matches no entry falls back to the current mode, and a
                    // solve still runs for it.
                    val mode = InfoMode.entries.firstOrNull { it.name == intent.mode }
                        ?: state.value.mode
                    recompute { it.copy(mode = mode) }
                }
            }
            is InfoVolumeContract.Intent.SetMode -> {
                // Picking the same mode again skips the solve and keeps the current step.
                if (intent.mode != state.value.mode) {
                    recompute { it.copy(mode = intent.mode) }
                }
            }
            is InfoVolumeContract.Intent.SetField -> edit {
                set(it, intent.field, intent.value.filter { c -> c in ALLOWED }.take(MAX_LENGTH))
            }
            is InfoVolumeContract.Intent.SetVolumeUnit -> edit { it.copy(volumeUnit = intent.unit) }
            is InfoVolumeContract.Intent.SetTimeUnit -> edit { it.copy(timeUnit = intent.unit) }
            is InfoVolumeContract.Intent.SetSpeedUnit -> edit { it.copy(speedUnit = intent.unit) }
            is InfoVolumeContract.Intent.SetRelation -> edit { it.copy(relation = intent.relation) }
            InfoVolumeContract.Intent.StartSteps ->
                // Открываем пошаговое решение.
                update { if (it.result is InfoResult.Done) it.copy(step = 1) else it }
            InfoVolumeContract.Intent.Next ->
                update {
                    // Without a Done result there are no captions, so Next returns the state
                    // unchanged; otherwise the caption count is the last valid step.
                    val last = (it.result as? InfoResult.Done)?.layout?.captions?.size
                        ?: return@update it
                    // A null step stays null, so Next does nothing before StartSteps; with three
                    // captions, step 3 stays at 3.
                    it.copy(step = it.step?.let { s -> minOf(s + 1, last) })
                }
            // The step never drops below 1, so Back from step 1 leaves it at 1.
            InfoVolumeContract.Intent.Back ->
                update { it.copy(step = it.step?.let { s -> maxOf(s - 1, 1) }) }
            InfoVolumeContract.Intent.ShowAll ->
                // «Весь ответ целиком» — просто скрываем пошаговый режим.
                update { it.copy(step = null) }
        }
    }

    private fun set(input: InfoInput, field: InfoField, value: String): InfoInput = when (field) {
        InfoField.COUNT -> input.copy(count = value)
        InfoField.WIDTH -> input.copy(width = value)
        InfoField.HEIGHT -> input.copy(height = value)
        InfoField.RATE -> input.copy(rate = value)
        InfoField.DEPTH -> input.copy(depth = value)
        InfoField.POWER -> input.copy(power = value)
        InfoField.TIME -> input.copy(time = value)
        InfoField.CHANNELS -> input.copy(channels = value)
        InfoField.SPEED -> input.copy(speed = value)
        InfoField.LENGTH -> input.copy(length = value)
        InfoField.EXTRA -> input.copy(extra = value)
        InfoField.VOLUME -> input.copy(volume = value)
    }

    /** Правка полей ввода текущего режима; пересчёт только если ввод изменился. */
    private fun edit(change: (InfoInput) -> InfoInput) {
        val current = state.value
        val next = change(current.input)
        // Comparing first avoids a solve and a step reset when the filtered value equals the old
        // one; the new input is stored under the current mode key in inputs.
        if (next != current.input) recompute { it.copy(inputs = it.inputs + (it.mode to next)) }
    }

    /** Применяет изменение, пересчитывает решение для текущего режима и сбрасывает шаг. */
    private fun recompute(change: (InfoVolumeContract.State) -> InfoVolumeContract.State) =
        update { current ->
            val changed = change(current)
            // Because step is reset to null here, any edit or mode change closes the step-by-step
            // view.
            changed.copy(result = InfoVolumeSolver.solve(changed.mode, changed.input), step = null)
        }

    companion object {
        /**
         * The cap is applied after filtering, so a pasted 50-digit value keeps its first 40
         * digits.
         */
        private const val MAX_LENGTH = 40

        /**
         * SetField drops every character outside this set, so "12a,5" becomes "12,5".
         */
        private val ALLOWED: Set<Char> = ('0'..'9').toSet() +
            setOf(',', '.', ' ', '+', '*', '·', 'x', 'х', '×', '^')
    }
}
