/*
 * Holds the converter state and turns each intent into a new state through update. Number and base
 * changes all pass through recompute, which applies the change and then rebuilds the result with
 * RadixConverter. Swap moves the finished answer into the input. StartSteps, Next, Back and
 * ShowAll only move a step index over the captions of a Done result, where a null step means all
 * steps are shown.
 */
package com.mitafen.privera.feature.radix.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.radix.RadixConverter
import com.mitafen.privera.core.radix.RadixResult

/**
 * Логика конвертора. Каждое изменение числа или основания
 * пересчитывает результат через RadixConverter, без отдельной
 * команды «посчитать».
 */
class RadixStore :
    Store<RadixContract.State, RadixContract.Intent, RadixContract.SideEffect>(
        initialState = RadixContract.State(),
    ) {

    /**
     * Set by the first Open, so later Open intents are ignored and cannot overwrite the bases
     * chosen since.
     */
    private var opened = false

    override fun dispatch(intent: RadixContract.Intent) {
        // When SetFrom or SetTo picks the base already on the other side, the pair is exchanged,
        // so from and to stay different.
        when (intent) {
            is RadixContract.Intent.Open -> {
                if (opened) return
                opened = true
                // Bases from Open are taken only if both are in BASES and they differ; otherwise
                // the State defaults stay.
                if (intent.from in BASES && intent.to in BASES && intent.from != intent.to) {
                    recompute { it.copy(from = intent.from, to = intent.to) }
                }
            }
            is RadixContract.Intent.SetNumber ->
                recompute { it.copy(number = clean(intent.value)) }
            is RadixContract.Intent.SetFrom ->
                recompute { s -> if (intent.base == s.to) s.copy(from = s.to, to = s.from) else s.copy(from = intent.base) }
            is RadixContract.Intent.SetTo ->
                recompute { s -> if (intent.base == s.from) s.copy(from = s.to, to = s.from) else s.copy(to = intent.base) }
            // If the result is not Done, the number is kept and only the bases are exchanged.
            RadixContract.Intent.Swap -> recompute { s ->
                s.copy(
                    number = answerOf(s) ?: s.number,
                    from = s.to,
                    to = s.from,
                )
            }
            RadixContract.Intent.StartSteps -> update { s ->
                if (s.result is RadixResult.Done) s.copy(step = 1) else s
            }
            RadixContract.Intent.Next -> update { s ->
                val captions = (s.result as? RadixResult.Done)?.layout?.captions
                // The step grows by one but stops at the caption count. A null step stays null, so
                // Next does nothing while all steps are shown.
                if (captions == null) s else s.copy(step = s.step?.let { (it + 1).coerceAtMost(captions.size) })
            }
            // The step never falls below 1.
            RadixContract.Intent.Back -> update { s ->
                s.copy(step = s.step?.let { (it - 1).coerceAtLeast(1) })
            }
            RadixContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    /**
     * The change runs first, so the conversion always uses the updated number and bases.
     */
    private fun recompute(change: (RadixContract.State) -> RadixContract.State) = update { s ->
        val next = change(s)
        next.copy(result = RadixConverter.convert(next.number, next.from, next.to))
    }

    /** Ответ готового результата (кусок после « = ») — его переносит Swap. */
    private fun answerOf(state: RadixContract.State): String? =
        (state.result as? RadixResult.Done)?.layout?.answer
            ?.dropWhile { it.text != " = " }
            ?.drop(1)
            ?.firstOrNull()?.text

    /** Оставляет только цифры 0–9 и A–F в верхнем регистре, не длиннее MAX_LENGTH. */
    private fun clean(value: String): String =
        value.uppercase().filter { it in '0'..'9' || it in 'A'..'F' }.take(MAX_LENGTH)

    companion object {
        val BASES: List<Int> = listOf(2, 8, 10, 16, 3, 4, 5, 6, 7, 9, 11, 12, 13, 14, 15)

        // The cleaned input is capped at this length; for example, clean("1a-z") gives "1A".
        private const val MAX_LENGTH = 50
    }
}
