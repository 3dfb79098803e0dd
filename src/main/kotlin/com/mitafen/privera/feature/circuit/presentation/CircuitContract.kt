package com.mitafen.privera.feature.circuit.presentation

import com.mitafen.privera.core.circuit.Circuit
import com.mitafen.privera.core.circuit.CircuitResult
import com.mitafen.privera.core.circuit.Known
import com.mitafen.privera.feature.circuit.CircuitPreset

/** Contratos MVI do feature Circuito. */
object CircuitContract {

    /**
     * Estado da tela (imutável). O circuito em edição vive aqui.
     * [result] é o último resultado calculado (começa como problema neutro).
     */
    data class State(
        val circuit: Circuit = CircuitPreset.MIXED.circuit,
        val ohms: Map<Int, String> = emptyMap(),
        /** Componente selecionado como alvo do editor. */
        val selected: Int? = null,
        /** Grandeza conhecida e onde ela está. */
        val known: Known = Known.NONE,
        val knownAt: Int? = null,
        val knownText: String = "",
        /** Resultado da última análise (inicial: problema neutro). */
        val result: CircuitResult = CircuitResult.Problem(""),
        /** Cursor do rastreio passo-a-passo; null = sem rastreio. */
        val step: Int? = null,
        /** Se o preset inicial já foi lido. */
        val opened: Boolean = false,
    )

    /** Ações do usuário. */
    sealed interface Intent {
        /** Lê o preset inicial. */
        data class Open(val preset: String) : Intent

        /** Carrega um preset novo. */
        data class Preset(val preset: CircuitPreset) : Intent

        /** Seleciona (ou deseleciona) o componente alvo do editor. */
        data class Select(val id: Int?) : Intent

        /** Acrescenta uma resistência em série. */
        data object AddSeries : Intent

        /** Acrescenta uma resistência em paralelo. */
        data object AddParallel : Intent

        /** Remove o componente alvo. */
        data object Remove : Intent

        /**
         * Carries the text as typed for component id. State keeps it as a String in ohms keyed by
         * that id, not as a number.
         */
        data class SetOhms(val id: Int, val text: String) : Intent

        /**
         * Picks which quantity is known. Where it applies and its value travel separately, via
         * SetKnownAt and SetKnownText.
         */
        data class SetKnown(val known: Known) : Intent

        /** Move o ponto conhecido de/para um componente. */
        data class SetKnownAt(val id: Int?) : Intent

        /**
         * Raw text of the known value, kept as knownText. The default is an empty string.
         */
        data class SetKnownText(val text: String) : Intent

        /** Abre o rastreio passo-a-passo. */
        data object StartSteps : Intent

        /** Avança um passo. */
        data object Next : Intent

        /** Volta um passo. */
        data object Back : Intent

        /** Fecha o rastreio. */
        data object ShowAll : Intent
    }

    /** Efeitos pontuais. */
    interface SideEffect
}
