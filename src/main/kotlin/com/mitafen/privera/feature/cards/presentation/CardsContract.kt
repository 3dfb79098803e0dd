/*
 * Declares the state, phases and intents of a card-study screen, where State pairs an optional
 * deck with a phase that starts at Loading.
 */
package com.mitafen.privera.feature.cards.presentation

import com.mitafen.privera.core.cards.CardDeck
import com.mitafen.privera.core.cards.DeckStats
import com.mitafen.privera.core.cards.WordCard

object CardsContract {
    data class State(val deck: CardDeck?, val phase: Phase = Phase.Loading)
    sealed interface Phase {
        data object Loading : Phase
        data class Overview(val stats: DeckStats) : Phase
        /**
         * card indexes queue directly, so index must stay within queue bounds; done counts the
         * distinct keys in first, so a repeated key adds nothing.
         */
        data class Session(
            val queue: List<WordCard>,
            val index: Int,
            val tapped: Int?,
            val size: Int,
            val first: Map<String, Boolean>,
        ) : Phase { val card get() = queue[index]; val done get() = first.size }
        data class Summary(val correct: Int, val total: Int, val mistakes: List<WordCard>) : Phase
    }
    sealed interface Intent {
        data object Load : Intent
        data object Start : Intent
        data class Tap(val index: Int) : Intent
        data object Next : Intent
        /**
         * Unlike Next, this intent carries an index.
         */
        data class AutoNext(val index: Int) : Intent
        data object ToOverview : Intent
    }
    /**
     * Declares no members.
     */
    interface SideEffect
}
