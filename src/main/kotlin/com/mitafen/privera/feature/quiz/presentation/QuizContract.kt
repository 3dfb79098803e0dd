/*
 * Defines the state, phase and intent types for a quiz screen. State holds the item list, the
 * current index and a phase, and derives the current item, counter text, tallies and solution
 * points from those fields. The Intent cases name learner actions: choosing, submitting,
 * revealing, self-grading, skipping, advancing, retrying mistakes and answering the reminder
 * prompt.
 */
package com.mitafen.privera.feature.quiz.presentation

import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.model.QuizItem

object QuizContract {

    sealed interface Phase {
        data object Loading : Phase
        data object Empty : Phase
        data object Asking : Phase

        /** Solution card: correct answer shown, learner self-grades. */
        data object Revealed : Phase

        /** Card answered (or skipped); waiting to advance. */
        data class Answered(val given: String, val correct: Boolean, val skipped: Boolean = false) : Phase
        data object Finished : Phase
    }

    data class State(
        val title: String = "",
        val items: List<QuizItem> = emptyList(),
        val index: Int = 0,
        val phase: Phase = Phase.Loading,
        /** itemId -> correct. */
        val results: Map<String, Boolean> = emptyMap(),
        /** Solution itemId -> points earned. */
        val points: Map<String, Int> = emptyMap(),
        val showTheory: Boolean = false,
        /** Whether to offer push reminders. */
        val offerReminders: Boolean = false,
        val offerMinute: Int = 1080,      // 18:00
        val offerDenied: Boolean = false, // reminders were denied
    ) {
        /**
         * Null when index is out of range, including any index on an empty item list.
         */
        val current: QuizItem? get() = items.getOrNull(index)
        /**
         * True on the final item or past it, so 5 items at index 4 gives 5 >= 5; an empty list at
         * index 0 is also last.
         */
        val isLast: Boolean get() = index + 1 >= items.size

        /**
         * The count is 1-based: index 2 of 10 items shows "3 / 10".
         */
        val counter: String? get() = when (phase) {
            is Phase.Asking, is Phase.Revealed, is Phase.Answered -> "${index + 1} / ${items.size}"
            else -> null
        }

        val correctCount: Int get() = results.values.count { it }
        /**
         * Only items explicitly recorded as false count, so items with no results entry are left
         * out.
         */
        val mistakes: List<QuizItem> get() = items.filter { results[it.id] == false }

        /** Earned and maximum points of solution cards; null when there are none. */
        val solutionPoints: Pair<Int, Int>?
            get() {
                val sol = items.filter { it.question.kind == QuestionKind.SOLUTION }
                if (sol.isEmpty()) return null
                // Earned sums every points entry, while the maximum sums maxPoints over solution
                // items only; for solutions worth 3 and 5 with points {a: 2}, this gives (2, 8).
                return points.values.sum() to sol.sumOf { it.question.maxPoints }
            }
    }

    sealed interface Intent {
        data object Load : Intent
        data class Choose(val option: Int) : Intent
        data class Submit(val text: String) : Intent
        data object Reveal : Intent
        data object Skip : Intent
        data class Grade(val points: Int) : Intent
        data object Next : Intent
        data object RetryMistakes : Intent

        // Push reminder prompt.
        data object AcceptReminders : Intent
        data object DeclineReminders : Intent
        data object RemindersDenied : Intent
    }

    interface SideEffect
}
