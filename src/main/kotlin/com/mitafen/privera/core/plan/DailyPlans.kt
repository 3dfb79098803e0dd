package com.mitafen.privera.core.plan

import com.mitafen.privera.core.exam.ExamFormat
import com.mitafen.privera.core.exam.ScoreForecasts
import com.mitafen.privera.core.model.ExamTask
import kotlinx.datetime.LocalDate
import kotlin.math.ceil

/**
 * The daily plan: a short block of exam tasks to work on today. The candidates are the tasks with
 * marks left to win, ordered by expected marks lost. The count is paced by the days left and kept
 * between [MIN_TASKS] and [MAX_TASKS]. Numbers picked the day before go behind fresh ones but are
 * still used when there are not enough fresh ones.
 */
object DailyPlans {
    const val MIN_TASKS = 2
    const val MAX_TASKS = 4

    /**
     * A task the student still has marks to win: its number and weight, the expected marks it costs
     * them, and their current accuracy there (null until it has been answered at all).
     */
    private data class Candidate(
        val number: Int,
        val points: Int,
        val lost: Double,
        val percent: Int?,
    )

    /**
     * The format's tasks that still carry expected marks lost; tasks with no stats, or with almost
     * nothing left to win, are left out. A task with no answers yet costs at most one mark. The
     * sort puts the costliest task first, the lower percent breaking a tie, the smaller number
     * after that.
     */
    private fun candidates(format: ExamFormat, tasks: List<ExamTask>): List<Candidate> {
        val byNumber = tasks.associateBy { it.label.number }
        return format.tasks.mapNotNull { task ->
            val stats = byNumber[task.number]?.takeIf { it.total > 0 } ?: return@mapNotNull null
            val percent = if (stats.answered == 0) null else stats.correct * 100 / stats.answered
            // A zero-point task ends with 0 lost, so the 0.05 threshold drops it.
            val lost = if (stats.answered == 0) 1.0.coerceAtMost(task.points.toDouble())
            else task.points - task.points.toDouble() * stats.correct / stats.answered
            Candidate(task.number, task.points, lost, percent)
                .takeIf { it.lost > 0.05 }
        }.sortedWith(
            compareByDescending<Candidate> { it.lost }
                .thenBy { it.percent ?: -1 }
                .thenBy { it.number },
        )
    }

    /**
     * How many tasks today's plan carries: the candidates spread over the days left, kept between
     * [MIN_TASKS] and [MAX_TASKS] and never more than there are candidates.
     */
    fun count(candidates: Int, daysLeft: Int): Int {
        if (candidates == 0) return 0
        // Clamping days to at least 1 avoids dividing by zero. For example, 9 candidates over 2
        // days gives ceil(4.5) = 5, capped to 4; 3 candidates over 30 days gives 1, raised to 2.
        val pace = ceil(candidates.toDouble() / daysLeft.coerceAtLeast(1)).toInt()
        // The last cap lets a single candidate yield a plan of 1, below MIN_TASKS.
        return pace.coerceIn(MIN_TASKS, MAX_TASKS).coerceAtMost(candidates)
    }

    /**
     * The task numbers, in paper order, needed to reach [target]: tasks are taken while the
     * points collected before them are still below the target.
     */
    fun reach(format: ExamFormat, target: Int): Set<Int> {
        var points = 0
        return format.tasks.sortedBy { it.number }
            .takeWhile { task ->
                val missing = points < target
                points += task.points
                missing
            }
            .map { it.number }
            .toSet()
    }

    /**
     * Today's picks: the ranked candidates that help reach [target] (all candidates when none
     * do), those not in [previous] first. When fresh ones run short, previous ones fill the rest
     * and the result keeps the ranked order. Nothing is picked once the exam day has passed.
     */
    fun pick(
        format: ExamFormat,
        tasks: List<ExamTask>,
        previous: List<Int>,
        daysLeft: Int,
        target: Int,
    ): List<Int> {
        if (daysLeft <= 0) return emptyList()
        val all = candidates(format, tasks).map { it.number }
        val needed = reach(format, target)
        // With an empty reach set, as when the target is 0, every candidate stays eligible.
        val ranked = all.filter { it in needed }.ifEmpty { all }
        val n = count(ranked.size, daysLeft)
        val fresh = ranked.filter { it !in previous }
        return if (fresh.size >= n) {
            fresh.take(n)
        } else {
            (fresh + ranked.filter { it in previous }).take(n).sortedBy { ranked.indexOf(it) }
        }
    }

    /**
     * Rolls the plan forward for the day named by [today]: a no-op when this plan is already set
     * for that day; a fresh day yields new picks over the current task stats, carrying this one's
     * picks forward as the previous ones.
     */
    fun rolled(plan: ExamPlan, format: ExamFormat, tasks: List<ExamTask>, review: Int, today: LocalDate): ExamPlan {
        val iso = today.toString()
        // Comparing ISO strings makes a repeat call on the same day return the plan unchanged.
        if (plan.day == iso) return plan
        // An empty day means the plan was never rolled, so there is nothing to carry forward.
        val previous = if (plan.day.isEmpty()) emptyList() else plan.picks
        return plan.copy(
            day = iso,
            picks = pick(format, tasks, previous, plan.daysLeft(today), plan.target),
            previous = previous,
            review = review,
        )
    }

    /**
     * The [plan]'s picks for [today], paired with today's activity and the format's live
     * statistics.
     */
    fun daily(
        plan: ExamPlan,
        format: ExamFormat,
        tasks: List<ExamTask>,
        answeredToday: Map<Int, Int>,
        review: Int,
        today: LocalDate,
    ): DailyPlan {
        val byNumber = tasks.associateBy { it.label.number }
        val pointsByTask = format.tasks.associate { it.number to it.points }
        // Picks with no stats or not in the format are dropped silently.
        val planTasks = plan.picks.mapNotNull { number ->
            val stats = byNumber[number] ?: return@mapNotNull null
            val points = pointsByTask[number] ?: return@mapNotNull null
            PlanTask(
                number = number,
                points = points,
                lost = if (stats.answered == 0) points.toDouble()
                else points - points.toDouble() * stats.correct / stats.answered,
                percent = if (stats.answered == 0) null else stats.correct * 100 / stats.answered,
                answeredToday = answeredToday[number] ?: 0,
                session = stats.total.coerceAtMost(10).coerceAtLeast(1),
            )
        }
        return DailyPlan(
            plan = plan,
            today = today,
            max = format.max,
            forecast = ScoreForecasts.of(format, tasks)?.score,
            tasks = planTasks,
            review = review,
        )
    }
}
