package com.mitafen.privera.core.cards

/**
 * A card with one stressed vowel marked: `сОкол`. The learner taps the
 * vowel; only the marked one is right. Words are shown строчными — the
 * capital exists only to mark where the stress falls.
 */
data class StressCard(
    override val articleId: String,
    override val key: String,
    /** The marked form, e.g. "сОкол". */
    val word: String,
    override val hint: String,
) : WordCard {
    /** The stressed vowel's offset within the shown word. */
    val stressIndex: Int

    /** The word as shown — lowercase throughout. */
    val shown: String

    /** Offsets accepted as a tap candidate. */
    val vowels: List<Int>

    init {
        // Index into word, used against shown: lowercasing and the ё→е swap keep each letter's
        // offset, so "сОкол" gives 1 in both.
        stressIndex = word.indexOfFirst { it.isUpperCase() }
        shown = word.lowercase().replace('ё', 'е')
        vowels = shown.indices.filter { shown[it] in VOWELS }
    }

    override fun isCorrect(index: Int): Boolean = index == stressIndex

    override fun accepts(index: Int): Boolean = index in vowels

    companion object {
        const val VOWELS = "аеёиоуыэюя"

        /** One capital, on a vowel. */
        fun of(articleId: String, dto: CardDto): StressCard? {
            val stressed = dto.word.count { it.isUpperCase() }
            // No capital or several capitals gives no card, so cards built here never have a
            // stressIndex of -1.
            if (stressed != 1) return null
            val vowel = dto.word.first { it.isUpperCase() }.lowercaseChar()
            // A capital on a consonant is rejected too.
            if (vowel !in VOWELS) return null
            return StressCard(articleId, dto.key, dto.word, dto.hint)
        }
    }
}
