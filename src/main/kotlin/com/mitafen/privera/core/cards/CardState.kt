package com.mitafen.privera.core.cards

/**
 * The study state of one card.
 *
 * [correct] is `null` only for cards that have never been answered — they count toward the
 * "new cards" badge. A correctly answered card counts as learned once its [box] is high enough.
 */
data class CardState(
    val card: WordCard,
    val correct: Boolean?,
    val box: Int,
    val dueAt: Long,
)
