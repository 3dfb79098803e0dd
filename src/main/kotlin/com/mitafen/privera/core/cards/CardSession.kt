package com.mitafen.privera.core.cards

import com.mitafen.privera.core.quiz.Repetition
import kotlinx.datetime.TimeZone
import kotlin.random.Random

/**
 * Composes the card session of a deck: which cards come first and what the badges show.
 *
 * ### Which cards enter the session
 *
 * Cards are queued in three groups, and the session takes the first [SIZE] of them:
 * 1. mistakes, earliest due first;
 * 2. due for review, earliest due first;
 * 3. new, in random order.
 *
 * Cards answered correctly and not yet due do not come up.
 */
object CardSession {

    /** The size of one run-through. */
    const val SIZE = 20

    /** From which box a card counts as "learned". */
    const val LEARNED_BOX = 3

    /**
     * The due badge counts exactly the mistakes and due cards that pick queues ahead of new ones,
     * before the size limit.
     */
    fun stats(states: List<CardState>, now: Long, zone: TimeZone): DeckStats {
        val before = Repetition.dueBefore(now, zone)
        return DeckStats(
            total = states.size,
            fresh = states.count { it.correct == null },
            due = states.count { it.correct == false || (it.correct == true && it.dueAt < before) },
            learned = states.count { it.correct == true && it.box >= LEARNED_BOX },
        )
    }

    fun pick(
        states: List<CardState>,
        now: Long,
        zone: TimeZone,
        random: Random = Random.Default,
        size: Int = SIZE,
    ): List<WordCard> {
        val before = Repetition.dueBefore(now, zone)
        // Mistakes come up whatever their dueAt, which only sets their order.
        val wrong = states.filter { it.correct == false }.sortedBy { it.dueAt }
        // The cutoff is exclusive: a card due exactly at before stays out.
        val due = states.filter { it.correct == true && it.dueAt < before }.sortedBy { it.dueAt }
        val fresh = states.filter { it.correct == null }.shuffled(random)

        // A negative size makes take throw. Options of choice cards are reshuffled on every pick.
        return (wrong + due + fresh).take(size).map { state ->
            when (val card = state.card) {
                is ChoiceCard -> card.shuffled(random)
                is StressCard -> card
            }
        }
    }
}
