package com.mitafen.privera.core.cards

/** Static metadata per deck. */
data class CardDeck(
        val id: String,
        val title: String,
        val articleId: String,
        val exam: String?,
        val source: String,
        /** Instruction text for the deck. */
        val instruction: String,
    )
