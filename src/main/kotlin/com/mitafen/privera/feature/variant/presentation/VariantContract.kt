package com.mitafen.privera.feature.variant.presentation

import com.mitafen.privera.core.exam.ExamFormat
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.exam.VariantRecord
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.model.QuizItem

/**
 * State, intents and side effects of a timed exam variant: intro → solve → self-grade → results.
 */
object VariantContract {

    enum class Phase { Loading, Empty, Intro, Solving, Grading, Results }

    /** One task in the run: its task number, the drawn [item], the given answer and the self-grade. */
    data class Task(
        val number: Int,
        val item: QuizItem,
        val answer: String? = null,
        val grade: Int? = null,
    ) {
        /**
         * An answer of only whitespace counts as unanswered, the same as null.
         */
        val answered: Boolean get() = !answer.isNullOrBlank()
    }

    /** Another exam variant that is already in progress. */
    data class OtherVariant(val subject: String, val exam: String) {
        /**
         * Recomputed from subject and exam on every read; nothing is cached.
         */
        val title: String get() = ExamFormats.title(subject, exam)
    }

    /**
     * maxGrade gives 0 when format is null or has no entry for the task number. Otherwise it takes
     * the smaller limit: format points 3 with question max 2 gives 2. remaining never goes
     * negative: deadline 10000 with now 12500 gives 0, and with now 4000 gives 6000.
     */
    data class State(
        val phase: Phase = Phase.Loading,
        val format: ExamFormat? = null,
        val tasks: List<Task> = emptyList(),
        val index: Int = 0,
        /** Current time, compared against [deadline] for the countdown. */
        val now: Long = 0L,
        val startedAt: Long = 0L,
        val deadline: Long = 0L,
        val finishedAt: Long? = null,
        /** Another in-progress variant, if any. */
        val otherActive: OtherVariant? = null,
        /** Abandon confirmation pending. */
        val confirmAbandon: Boolean = false,
        /** Finish confirmation pending when non-null. */
        val confirmFinish: Int? = null,
        /** Points earned per task. */
        val points: List<Int> = emptyList(),
        val reviewing: Boolean = false,
        /** Last finished result for this variant, if any. */
        val previous: VariantRecord? = null,
    ) {
        /**
         * Null when index falls outside tasks, including whenever tasks is empty.
         */
        val current: Task? get() = tasks.getOrNull(index)
        /** Time left until the deadline, clamped at zero. */
        val remaining: Long get() = (deadline - now).coerceAtLeast(0L)
        /**
         * An empty points list sums to 0, so a run with no points recorded scores zero.
         */
        val scored: Int get() = points.sum()
        /** Indices of the solution tasks. */
        val solutionIndices: List<Int>
            get() = tasks.indices.filter { tasks[it].item.question.kind == QuestionKind.SOLUTION }

        /** Max points for this task: the format's points for its number, capped by the question's max points. */
        fun maxGrade(task: Task): Int =
            minOf(format?.task(task.number)?.points ?: 0, task.item.question.maxPoints)
    }

    sealed interface Intent {
        data object Load : Intent
        data object Start : Intent
        data object Abandon : Intent
        data object ConfirmAbandon : Intent
        data object CancelAbandon : Intent
        /** Timer heartbeat. */
        data object Tick : Intent
        data class Go(val index: Int) : Intent
        data object Next : Intent
        data object Prev : Intent
        data class Choose(val option: Int) : Intent
        data class Answer(val text: String) : Intent
        /** Request finishing the run. */
        data object Finish : Intent
        /** Confirm finishing the run. */
        data object ConfirmFinish : Intent
        data object CancelFinish : Intent
        /** Self-grade the task at [index] with [points]. */
        data class Grade(val index: Int, val points: Int) : Intent
        /** Skip self-grading. */
        data object SkipGrading : Intent
        /** Back to results from the review. */
        data object CloseReview : Intent
        /** Leave the results. */
        data object Done : Intent
    }

    /**
     * Has no members here, so any type can serve as a side effect.
     */
    interface SideEffect
}
