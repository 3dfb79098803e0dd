/*
 * Keeps the state of a resistor-circuit editor and turns each intent into a new state. Changes to
 * the circuit, resistances or known value go through recompute, which applies the change, solves
 * the circuit again with CircuitSolver and clears the step view. Selection and step navigation use
 * plain update and keep the current result. Step navigation reads the captions of a Done result's
 * layout, so it works only after a successful solve. The first state is loaded from the MIXED
 * preset and solved when the store is created.
 */
package com.mitafen.privera.feature.circuit.presentation

import com.mitafen.privera.core.circuit.Circuit
import com.mitafen.privera.core.circuit.CircuitInput
import com.mitafen.privera.core.circuit.CircuitResult
import com.mitafen.privera.core.circuit.CircuitSolver
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.feature.circuit.CircuitPreset
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.AddParallel
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.AddSeries
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.Back
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.Next
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.Open
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.Preset
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.Remove
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.Select
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.SetKnown
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.SetKnownAt
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.SetKnownText
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.SetOhms
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.ShowAll
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.Intent.StartSteps
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.SideEffect
import com.mitafen.privera.feature.circuit.presentation.CircuitContract.State

/**
 * MVI-store редактора схемы. Схема хранится как [Circuit] с [com.mitafen.privera.core.circuit.Resistor.id];
 * любая правка пересчитывается через [CircuitSolver.solve].
 */
internal class CircuitStore : Store<State, Intent, SideEffect>(State().apply(CircuitPreset.MIXED)) {

    override fun dispatch(intent: Intent) {
        when (intent) {
            is Open -> if (!state.value.opened) {
                // The preset is looked up by enum name, and an unknown name falls back to MIXED.
                // The opened flag means only the first Open loads a preset.
                val preset = CircuitPreset.entries.firstOrNull { it.name == intent.preset }
                    ?: CircuitPreset.MIXED
                recompute { it.apply(preset).copy(opened = true) }
            }

            is Preset -> recompute { it.apply(intent.preset) }

            is Select -> update {
                // Ids that are missing from the circuit clear the selection, and so does the root
                // id. Because the root can never be selected, Remove can never target it.
                it.copy(
                    selected = intent.id?.takeIf { id ->
                        it.circuit.find(id) != null && id != it.circuit.root.id
                    },
                )
            }

            AddSeries -> add(parallel = false)
            AddParallel -> add(parallel = true)

            // An early return still goes through recompute, so a Remove with nothing selected, or
            // one the circuit rejects, still solves again and resets the step.
            Remove -> recompute { st ->
                val target = st.selected ?: return@recompute st
                val circuit = st.circuit.remove(target) ?: return@recompute st
                // Resistance texts and knownAt are kept only for ids still in the resulting
                // circuit, so neither one points at a resistor that is gone.
                val alive = circuit.resistors.map { it.id }.toSet()
                st.copy(
                    circuit = circuit,
                    ohms = st.ohms.filterKeys { it in alive },
                    selected = null,
                    knownAt = st.knownAt?.takeIf { it in alive },
                )
            }

            is SetOhms -> recompute { st ->
                st.copy(ohms = st.ohms + (intent.id to intent.text.take(10)))
            }

            is SetKnown -> recompute { it.copy(known = intent.known) }
            is SetKnownAt -> recompute { it.copy(knownAt = intent.id) }
            is SetKnownText -> recompute {
                // Like the ohms text in SetOhms, the typed value is cut to its first 10 characters
                // before it is solved.
                it.copy(knownText = intent.text.take(10))
            }

            // «Показать шаги» — с первого шага, только если решение готово.
            StartSteps -> update { if (it.result is CircuitResult.Done) it.copy(step = 1) else it }
            // step живёт в [1..captions.size].
            Next -> update {
                // Next only moves while steps are shown, so a null step stays null. With 3
                // captions, step 2 becomes 3, and step 3 stays 3.
                val done = it.result as? CircuitResult.Done ?: return@update it
                val last = done.layout?.captions?.size ?: return@update it
                it.copy(step = it.step?.let { s -> minOf(s + 1, last) })
            }

            // Back does not check the result. A null step stays null, and step 1 stays 1.
            Back -> update {
                // Назад, но не раньше первого шага.
                it.copy(step = it.step?.let { s -> maxOf(s - 1, 1) })
            }
            ShowAll -> update { it.copy(step = null) }
        }
    }

    /**
     * Добавляет резистор к выбранному узлу (или к корню); новый резистор становится выбранным.
     * Если схема не допускает добавления — no-op.
     */
    private fun add(parallel: Boolean) = recompute { st ->
        if (!st.circuit.canAdd) return@recompute st
        // A new resistor attaches to the selected part, or to the root when nothing is selected.
        // Its resistance starts as empty text.
        val (circuit, fresh) = st.circuit.add(st.selected ?: st.circuit.root.id, parallel)
        st.copy(circuit = circuit, ohms = st.ohms + (fresh to ""), selected = fresh)
    }

    /** Любая правка: пересчёт решения и сброс пошагового просмотра. */
    private fun recompute(change: (State) -> State) =
        update { change(it).let { next -> next.copy(result = solve(next), step = null) } }

    companion object {
        /**
         * The solver gets the circuit, the resistance texts and the known quantity with its
         * location and text.
         */
        private fun solve(state: State): CircuitResult = CircuitSolver.solve(
            CircuitInput(state.circuit, state.ohms, state.known, state.knownAt, state.knownText),
        )

        /** Загружает схему, значения сопротивлений и известную величину из пресета. */
        private fun State.apply(preset: CircuitPreset): State {
            // zip pairs resistors with preset values in order and stops at the shorter list. With
            // 3 resistors and 2 values, only the first two get entries.
            val next = copy(
                circuit = preset.circuit,
                ohms = preset.circuit.resistors.zip(preset.ohms).associate { (r, v) -> r.id to v },
                selected = null,
                known = preset.known,
                knownAt = null,
                knownText = preset.value,
            )
            // The solve runs on the loaded state, so the result matches the preset's circuit and
            // values.
            return next.copy(result = solve(next), step = null)
        }
    }
}
