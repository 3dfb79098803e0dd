/*
 * Runs the unit-converter screen as a state machine: each intent turns the current state into a
 * new one through update. Changes to the quantity, units or value go through recompute, which
 * recalculates the result with UnitConverter and closes the step view. The step intents only move
 * a cursor over the captions of a Done result.
 */
package com.mitafen.privera.feature.units.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.units.UnitConverter
import com.mitafen.privera.core.units.Units
import com.mitafen.privera.core.units.UnitsResult

/**
 * Конвертер величин: держит выбранную величину, пару единиц, введённое
 * значение и результат пересчёта с пошаговым просмотром.
 */
class UnitsStore :
    Store<UnitsContract.State, UnitsContract.Intent, UnitsContract.SideEffect>(
        UnitsContract.State(),
    ) {

    override fun dispatch(intent: UnitsContract.Intent) {
        when (intent) {
            is UnitsContract.Intent.Open -> {
                // Open is ignored once the screen is opened, so returning to it keeps the user's
                // choice. An unknown quantity id keeps the current units but still marks the
                // screen opened and computes a result.
                if (state.value.opened) return
                val start = Units.byId(intent.quantity)
                recompute { state ->
                    val chosen = if (start == null) state else choose(state, start.id)
                    chosen.copy(opened = true)
                }
            }
            is UnitsContract.Intent.SetQuantity -> recompute { choose(it, intent.id) }
            is UnitsContract.Intent.SetFrom -> recompute { state ->
                if (intent.symbol == state.to) state.copy(from = state.to, to = state.from)
                else state.copy(from = intent.symbol)
            }
            is UnitsContract.Intent.SetTo -> recompute { state ->
                if (intent.symbol == state.from) state.copy(from = state.to, to = state.from)
                else state.copy(to = intent.symbol)
            }
            is UnitsContract.Intent.SetValue -> recompute {
                // Input is cut to its first MAX_DIGITS characters, so a pasted 30-character value
                // keeps 24.
                it.copy(value = intent.value.take(MAX_DIGITS))
            }
            UnitsContract.Intent.Swap -> recompute { it.copy(from = it.to, to = it.from) }
            // Steps open only when there is a finished result; otherwise the state is unchanged.
            UnitsContract.Intent.StartSteps -> update { state ->
                if (state.result is UnitsResult.Done) state.copy(step = 1) else state
            }
            UnitsContract.Intent.Next -> update { state ->
                val steps = (state.result as? UnitsResult.Done)?.layout?.captions
                    ?: return@update state
                // The step stops at the last caption: with 3 captions, step 3 stays 3. A null
                // step, meaning all steps are shown, stays null.
                state.copy(step = state.step?.let { minOf(it + 1, steps.size) })
            }
            // Back never goes below step 1.
            UnitsContract.Intent.Back -> update { state ->
                state.copy(step = state.step?.let { maxOf(it - 1, 1) })
            }
            UnitsContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    /**
     * Выбор величины сбрасывает обе единицы на её естественную пару. Выбор
     * той же величины состояние не меняет.
     */
    private fun choose(state: UnitsContract.State, id: String): UnitsContract.State {
        val quantity = Units.byId(id) ?: return state
        if (quantity.id == state.quantity) return state
        return state.copy(quantity = quantity.id, from = quantity.start, to = quantity.si)
    }

    /** Любое изменение чисел закрывает пошаговую разбивку и считает заново. */
    private fun recompute(change: (UnitsContract.State) -> UnitsContract.State) {
        update { state ->
            val next = change(state)
            // An unknown id falls back to the first known quantity, so convert always gets a
            // quantity.
            val quantity = Units.byId(next.quantity) ?: Units.all.first()
            next.copy(
                result = UnitConverter.convert(quantity, next.value, next.from, next.to),
                step = null,
            )
        }
    }

    private companion object {
        const val MAX_DIGITS = 24
    }
}
