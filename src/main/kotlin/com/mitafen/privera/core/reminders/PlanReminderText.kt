/*
 * Builds Russian notification texts for a plan: an exam countdown, a short days-left phrase, and a
 * body that names the plan title and adds any review question count.
 */
package com.mitafen.privera.core.reminders

import com.mitafen.privera.core.plan.PlanText
import com.mitafen.privera.feature.quiz.presentation.QuizHtml
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

object PlanReminderText {
    const val TODAY = "Задания на сегодня"
    const val DONE = "План выполнен"

    fun countdown(plan: PlanBrief, day: LocalDate): String {
        // Whole days from day until plan.date; exactly 1 switches to the tomorrow wording.
        val n = day.daysUntil(plan.date)
        return if (n == 1) "${plan.exam} завтра"
        else "До ${plan.exam} $n ${PlanText.days(n)}"
    }

    fun daysLeft(plan: PlanBrief, day: LocalDate): String =
        day.daysUntil(plan.date).let { if (it == 1) "завтра" else "$it ${PlanText.days(it)}" }

    /**
     * A count of zero or less leaves out the review clause entirely.
     */
    fun body(plan: PlanBrief, count: Int): String =
        "${plan.title}: задания на сегодня" +
            if (count > 0) " и $count ${QuizHtml.questionsWord(count)} к повторению" else ""
}
