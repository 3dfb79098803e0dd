package com.mitafen.privera.core.plan

import kotlinx.datetime.LocalDate

/**
 * One day of an exam plan: today's tasks and the pending review.
 */
data class DailyPlan(
    val plan: ExamPlan,
    val today: LocalDate,
    val max: Int,
    val forecast: Int?,
    val tasks: List<PlanTask>,
    /** Questions still waiting for a review pass. */
    val review: Int,
) {
    val daysLeft: Int
        get() = plan.daysLeft(today)

    /** How far below the target the forecast sits, or null without a forecast. */
    val gap: Int?
        get() = forecast?.let { (plan.target - it).coerceAtLeast(0) }

    /**
     * Also true when none are pending but the plan has review, so a completed review still counts
     * as a step.
     */
    val hasReview: Boolean
        get() = plan.review > 0 || review > 0

    val reviewDone: Boolean
        get() = hasReview && review == 0

    /**
     * Review adds one step, however many questions wait.
     */
    val steps: Int
        get() = tasks.size + if (hasReview) 1 else 0

    val doneSteps: Int
        get() = tasks.count { it.done } + if (reviewDone) 1 else 0

    val active: Boolean
        get() = daysLeft > 0

    /**
     * Needs at least one step, so an empty day is never finished; nothingLeft holds for it.
     */
    val finished: Boolean
        get() = active && steps > 0 && doneSteps == steps

    /** Days remain before the exam, yet nothing is left to do today. */
    val nothingLeft: Boolean
        get() = active && doneSteps == steps
}
