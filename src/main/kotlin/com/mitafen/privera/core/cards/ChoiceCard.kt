package com.mitafen.privera.core.cards

import kotlin.random.Random

/**
 * A card with a list of choices filling the gap between [before] and [after].
 */
data class ChoiceCard(
    override val articleId: String,
    override val key: String,
    val before: String,
    val after: String,
    val options: List<String>,
    /** Index of the right option: before shuffling — `0`. */
    val answer: Int,
    override val hint: String,
) : WordCard {

    val correct: String
        get() = options[answer]

    /** The gap touches a letter on either side, so the answer is part of a word. */
    val inWord: Boolean
        get() = before.lastOrNull()?.isLetter() == true || after.firstOrNull()?.isLetter() == true

    override fun accepts(index: Int): Boolean = index in options.indices

    override fun isCorrect(index: Int): Boolean = index == answer

    fun shuffled(random: Random): ChoiceCard {
        val order = options.indices.shuffled(random)
        // order[i] is the old index now at position i, so the answer moves to where its old index
        // landed: options [a, b, c], answer 0 and order [2, 0, 1] give [c, a, b] and answer 1.
        return copy(options = order.map { options[it] }, answer = order.indexOf(answer))
    }

    companion object {
        /**
         * `null` if the content is outside the card rules: with fewer than two options,
         * duplicates, or no text around the gap the card stops testing anything.
         */
        fun of(articleId: String, dto: CardDto): ChoiceCard? {
            if (dto.options.size < 2) return null
            // Duplicate texts would make an option that reads as right count as wrong.
            if (dto.options.toSet().size != dto.options.size) return null
            if (dto.before.isBlank() && dto.after.isBlank()) return null
            // The first option from the content is the right one.
            return ChoiceCard(
                articleId = articleId,
                key = dto.key,
                before = dto.before,
                after = dto.after,
                options = dto.options,
                answer = 0,
                hint = dto.hint,
            )
        }
    }
}
