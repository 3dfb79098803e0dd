package com.mitafen.privera.core.cards

/**
 * A single-word task presented as a card.
 *
 * Two kinds: stress position and option choice.
 */
sealed interface WordCard {
    val articleId: String

    /** The card's identity within its article. */
    val key: String

    val hint: String

    /** Whether the box at [index] is a tap target. */
    fun accepts(index: Int): Boolean

    /** Whether the box at [index] is the desired answer. */
    fun isCorrect(index: Int): Boolean

    companion object {
        /** The source entry kind that marks a card. */
        const val KIND = "card"

        /**
         * Maps one source entry to a card — null for any entry that is
         * not one.
         */
        fun of(articleId: String, dto: CardDto, deck: String): WordCard? =
            if (dto.kind != KIND || dto.deck != deck || dto.key.isEmpty()) {
                // Entries of another kind or another deck, or with an empty key, are skipped.
                null
            } else if (dto.options.isNotEmpty()) {
                // Any options make it a choice card, even if the word also carries a capital.
                ChoiceCard.of(articleId, dto)
            } else {
                StressCard.of(articleId, dto)
            }
    }
}
