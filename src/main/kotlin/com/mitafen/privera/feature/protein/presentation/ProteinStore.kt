package com.mitafen.privera.feature.protein.presentation

import androidx.compose.runtime.internal.StabilityInferred
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.protein.Direction
import com.mitafen.privera.core.protein.ProteinInput
import com.mitafen.privera.core.protein.ProteinResult
import com.mitafen.privera.core.protein.ProteinSolver
import com.mitafen.privera.feature.protein.presentation.ProteinContract.Intent
import com.mitafen.privera.feature.protein.presentation.ProteinContract.SideEffect
import com.mitafen.privera.feature.protein.presentation.ProteinContract.State

/**
 * Хранилище экрана задач по синтезу белка: ввод условия, решение через `ProteinSolver`
 * и пошаговый показ готового решения.
 */
class ProteinStore : Store<State, Intent, SideEffect>(State()) {

    override fun dispatch(intent: Intent) = when (intent) {
        is Intent.SetTask ->
            change { input ->
                // Нетронутый пример текущего задания заменяется примером нового (триплет и
                // фрагмент остаются), а введённые вручную данные сохраняются.
                val previous = PROTEIN_EXAMPLES.getValue(input.task)
                // Only chain, role and direction are compared; triplet and start are carried over
                // either way.
                val keepsField = input.chain == previous.chain &&
                    input.role == previous.role && input.direction == previous.direction
                if (keepsField) {
                    PROTEIN_EXAMPLES.getValue(intent.task).copy(triplet = input.triplet, start = input.start)
                } else {
                    input.copy(task = intent.task)
                }
            }
        is Intent.SetChain -> {
            // The field is stored before change() runs, so it updates even when the cleaned chain,
            // and thus the input, stays the same.
            val shown = field(intent.value)
            update { it.copy(field = shown) }
            // Направление берётся из метки «5′» или «3′» в начале ввода, если она есть.
            change { it.copy(chain = clean(shown), direction = label(intent.value) ?: it.direction) }
        }
        is Intent.SetRole -> change { it.copy(role = intent.role) }
        is Intent.SetDirection -> change { it.copy(direction = intent.direction) }
        is Intent.SetTriplet -> change { it.copy(triplet = intent.value.filter { c -> c in '0'..'9' }.take(2)) }
        is Intent.SetStart -> change { it.copy(start = intent.value.filter { c -> c.isLetter() || c == ' ' }.take(24)) }
        // Steps start only once the result is Done.
        Intent.StartSteps -> update { if (it.result is ProteinResult.Done) it.copy(step = 1) else it }
        Intent.Next ->
            update {
                val done = it.result as? ProteinResult.Done ?: return@update it
                val captions = done.layout?.captions ?: return@update it
                // Step stays within 1..captions.size; while everything is shown (null), Next
                // leaves it null.
                it.copy(step = it.step?.let { shown -> minOf(shown + 1, captions.size) })
            }
        // Back never goes below 1 and keeps null as null.
        Intent.Back -> update { it.copy(step = it.step?.let { shown -> maxOf(shown - 1, 1) }) }
        Intent.ShowAll -> update { it.copy(step = null) }
    }

    private fun change(edit: (ProteinInput) -> ProteinInput) = update { state ->
        val next = edit(state.input)
        // An edit that leaves the input unchanged keeps the state as is, so the solver does not
        // rerun and the step view is not reset.
        if (next == state.input) {
            state
        } else {
            // Поле сохраняет набранный текст, пока он очищается в ту же цепь.
            val field = if (next.chain == clean(state.field)) state.field else next.chain
            // Any real input change re-solves and drops step to null, so a stale step never points
            // into an old result.
            state.copy(input = next, field = field, result = ProteinSolver.solve(next), step = null)
        }
    }

    companion object {
        /** Латинские буквы нуклеотидов и их кириллические соответствия. */
        private val LATIN = mapOf('A' to 'А', 'T' to 'Т', 'G' to 'Г', 'C' to 'Ц', 'U' to 'У')

        /** Символ в верхнем регистре, латинские нуклеотиды заменены кириллическими. */
        internal fun shown(c: Char): Char {
            val upper = c.uppercaseChar()
            return LATIN[upper] ?: upper
        }

        /** Направление по первому непробельному символу: «5» — прямое, «3» — обратное. */
        internal fun label(raw: String): Direction? = when (raw.trimStart().firstOrNull()) {
            '5' -> Direction.FORWARD
            '3' -> Direction.BACKWARD
            else -> null
        }

        /**
         * Первая строка ввода, не длиннее 120 символов. Если в ней есть цифры, они удаляются
         * вместе со штрихами, а края обрезаются от пробелов и тире.
         */
        internal fun field(raw: String): String = raw.lineSequence().firstOrNull()
            .orEmpty()
            .take(120)
            .let {
                // Text without digits is kept whole, including dashes and primes.
                if (it.none(Char::isDigit)) {
                    it
                } else {
                    it.filterNot { c -> c.isDigit() || c == '′' || c == '\'' || c == '’' }
                        .trim(' ', '-', '–', '—')
                }
            }

        /** Оставляет только буквы, приведённые к виду на табло. */
        internal fun clean(raw: String): String = raw.map(::shown).filter(Char::isLetter).joinToString("")
    }
}
