package com.mitafen.privera.feature.analysis.presentation

import com.mitafen.privera.core.calculus.AnalysisResult
import com.mitafen.privera.core.calculus.FunctionAnalyzer
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.feature.analysis.presentation.AnalysisContract.Intent
import com.mitafen.privera.feature.analysis.presentation.AnalysisContract.SideEffect
import com.mitafen.privera.feature.analysis.presentation.AnalysisContract.State

/**
 * Фича «Дослідження функції» на MVI-базі ядра ([Store]).
 *
 * SetFunction/SetFrom/SetTo/SetFull оновлюють поля й одразу перераховують
 * розв'язок; StartSteps/Next/Back/ShowAll лише змінюють поточний крок.
 */
class AnalysisStore : Store<State, Intent, SideEffect>(State()) {

    override fun dispatch(intent: Intent) {
        when (intent) {
            is Intent.SetFunction -> solve { it.copy(function = intent.value.take(MAX_FUNCTION)) }
            is Intent.SetFrom -> solve { it.copy(from = cleanEnd(intent.value)) }
            is Intent.SetTo -> solve { it.copy(to = cleanEnd(intent.value)) }
            // Steps start only over a finished result; otherwise the state is returned unchanged.
            Intent.StartSteps -> update {
                if (it.result is AnalysisResult.Done) it.copy(step = 1) else it
            }
            Intent.Next -> update {
                val done = it.result as? AnalysisResult.Done
                    ?: return@update it
                // The last step is the caption count. Without a layout, Next does nothing, and a
                // null step (all shown) stays null.
                val last = done.layout?.captions?.size ?: return@update it
                it.copy(step = it.step?.let { s -> minOf(s + 1, last) })
            }
            // Back stops at step 1 and leaves a null step unchanged.
            Intent.Back -> update { it.copy(step = it.step?.let { s -> maxOf(s - 1, 1) }) }
            Intent.ShowAll -> update { it.copy(step = null) }
            // Тумблер «показати повний розв'язок» змінює `full` і перераховує розв'язок.
            is Intent.SetFull -> solve { it.copy(full = intent.value) }
            // Режим із маршруту застосовується лише раз (`routeApplied`);
            // перерахунок потрібен, тільки якщо `full` справді змінився.
            is Intent.ApplyRoute -> update {
                if (it.routeApplied) return@update it
                val next = it.copy(full = intent.full, routeApplied = true)
                // Compares with the old `full`, so an equal route value only marks the route
                // applied, without re-solving.
                if (next.full == it.full) next else next.solved()
            }
        }
    }

    /** Запис у поле й перерахунок — лише коли вхідне дійсно змінилось. */
    private fun solve(change: (State) -> State) = update { state ->
        val next = change(state)
        // Filtered input can equal the old text, e.g. after a rejected character; then the same
        // state is kept and nothing is re-solved.
        if (next.function == state.function && next.from == state.from &&
            next.to == state.to && next.full == state.full
        ) {
            state
        } else {
            next.solved()
        }
    }

    /**
     * A new result resets step to null, so an old step index never outlives its captions.
     */
    private fun State.solved(): State =
        copy(result = FunctionAnalyzer.analyze(function, from, to, full), step = null)

    // Лишає цифри, роздільники, знаки й π; не довше 10 символів.
    private fun cleanEnd(value: String): String =
        value.filter { it.isDigit() || it in ",.-−/πpiPI" }.take(10)

    companion object {
        const val MAX_FUNCTION = 60
    }
}
