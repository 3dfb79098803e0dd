/*
 * Turns each intent into a new state by passing a transform to the inherited update. Edits to the
 * mother, father or incomplete-dominance genes go through recompute, which rebuilds the gene list,
 * the incomplete set and the result, and clears the step. Next, Back and ShowAll change only the
 * step. Step 1 is valid only while the result is Done.
 */
package com.mitafen.privera.feature.punnett.presentation

import com.mitafen.privera.core.genetics.GenotypeError
import com.mitafen.privera.core.genetics.GenotypeParser
import com.mitafen.privera.core.genetics.PunnettBuilder
import com.mitafen.privera.core.genetics.PunnettResult
import com.mitafen.privera.core.genetics.Sex
import com.mitafen.privera.core.mvi.Store

/**
 * Store решётки Пеннета: каждое изменение генотипов родителей или набора генов
 * с неполным доминированием пересчитывает результат через [PunnettBuilder].
 * Пошаговый ход хранится как номер шага (`null` — показать всё сразу).
 */
class PunnettStore :
    Store<PunnettContract.State, PunnettContract.Intent, PunnettContract.SideEffect>(
        PunnettContract.State(),
    ) {

    override fun dispatch(intent: PunnettContract.Intent) {
        when (intent) {
            is PunnettContract.Intent.SetMother ->
                recompute { it.copy(mother = intent.value.take(MAX_LENGTH)) }
            is PunnettContract.Intent.SetFather ->
                recompute { it.copy(father = intent.value.take(MAX_LENGTH)) }
            is PunnettContract.Intent.ToggleIncomplete -> recompute {
                // Upper-casing makes 'a' and 'A' toggle the same gene, and a second toggle removes
                // it.
                val gene = intent.gene.uppercaseChar()
                it.copy(
                    incomplete = if (gene in it.incomplete) it.incomplete - gene else it.incomplete + gene,
                )
            }
            PunnettContract.Intent.StartSteps -> update {
                // Outside a Done result there is nothing to step through, so the state is returned
                // unchanged.
                if (it.result is PunnettResult.Done) it.copy(step = 1) else it
            }
            PunnettContract.Intent.Next -> update { state ->
                val captions = (state.result as? PunnettResult.Done)?.layout?.captions
                    ?: return@update state
                // Clamps to the caption count: with 4 captions, step 4 stays 4. A null step stays
                // null, so Next does nothing in show-all mode.
                state.copy(step = state.step?.let { minOf(it + 1, captions.size) })
            }
            PunnettContract.Intent.Back -> update {
                // Never drops below 1. A null step stays null.
                it.copy(step = it.step?.let { step -> maxOf(step - 1, 1) })
            }
            PunnettContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    private fun recompute(change: (PunnettContract.State) -> PunnettContract.State) = update {
        val next = change(it)
        // Uses the mother's genes, falling back to the father's only when the mother's text fails
        // to parse. Null means neither parses.
        val genes = genesOf(next.mother, Sex.FEMALE) ?: genesOf(next.father, Sex.MALE)
        // Drops marked genes that are no longer in the genotype: marked {A, B} with genes [A]
        // gives {A}. If neither parent parses, the set is kept as is.
        val incomplete = if (genes != null) next.incomplete.intersect(genes.toSet()) else next.incomplete
        // Каждая правка входов сбрасывает пошаговый ход: результат строится заново.
        next.copy(
            incomplete = incomplete,
            genes = genes.orEmpty(),
            result = solve(next.mother, next.father, incomplete),
            step = null,
        )
    }

    private fun genesOf(text: String, sex: Sex): List<Char>? = try {
        GenotypeParser.parse(text, sex).genes.map { term -> term.gene }
    } catch (_: GenotypeError) {
        null
    }

    /** Если построение не удалось, а ввод не пуст, заменяет общую ошибку
     *  сообщением разбора генотипа с указанием родителя. */
    private fun solve(mother: String, father: String, incomplete: Set<Char>): PunnettResult {
        val result = PunnettBuilder.build(mother, father, incomplete)
        if (result !is PunnettResult.Problem || (mother.isBlank() && father.isBlank())) return result
        // The mother is checked first, so when both are invalid only her message is shown.
        parseError(mother, Sex.FEMALE)?.let { return PunnettResult.Problem("Мать: $it") }
        parseError(father, Sex.MALE)?.let { return PunnettResult.Problem("Отец: $it") }
        return result
    }

    private fun parseError(text: String, sex: Sex): String? = try {
        GenotypeParser.parse(text, sex)
        null
    } catch (error: GenotypeError) {
        // A null message becomes an empty string, so a non-null return still signals a parse
        // failure.
        error.message.orEmpty()
    }

    companion object {
        /**
         * Both parent inputs are cut to 16 characters with take.
         */
        const val MAX_LENGTH = 16

        const val GRID_STEP = 3
    }
}
