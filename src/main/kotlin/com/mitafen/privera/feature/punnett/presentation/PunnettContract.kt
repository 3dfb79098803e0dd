package com.mitafen.privera.feature.punnett.presentation

import com.mitafen.privera.core.genetics.PunnettBuilder
import com.mitafen.privera.core.genetics.PunnettResult

object PunnettContract {

    /**
     * The default result is built from two empty genotypes, so a fresh state already holds a
     * non-null result before any input.
     */
    data class State(
        /** Raw genotype inputs of the parents. */
        val mother: String = "",
        val father: String = "",
        /** Genes detected from the inputs. */
        val genes: List<Char> = emptyList(),
        /** Genes toggled as incomplete. */
        val incomplete: Set<Char> = emptySet(),
        val result: PunnettResult = PunnettBuilder.build("", ""),
        /** null = show all; otherwise the current step index. */
        val step: Int? = null,
    )

    sealed interface Intent {
        data class SetMother(val value: String) : Intent
        data class SetFather(val value: String) : Intent
        /**
         * Carries one gene letter, the same Char form used by genes and incomplete.
         */
        data class ToggleIncomplete(val gene: Char) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    interface SideEffect
}
