package com.mitafen.privera.feature.plan.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.exam.ScoreForecasts
import com.mitafen.privera.core.plan.DailyPlan
import com.mitafen.privera.core.plan.PlanTask
import com.mitafen.privera.core.plan.PlanText
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.icons.checkIcon
import com.mitafen.privera.navigation.QuizRoute

// Helpers used below, declared elsewhere:
// private fun goalBarSemantics(daily: DailyPlan, target: Int, semantics: SemanticsPropertyReceiver)
// @Composable private fun BoxWithConstraintsScope.goalBarContent(target: Int, max: Int, forecast: Int, color: Color)
@Composable
private fun Today(
    state: PlanContract.State,
    daily: DailyPlan,
    onOpen: (QuizRoute) -> Unit
) {
    val s = PriveraTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(s.s)) {

        // With zero steps the label drops the counter, matching the no-tasks text below.
        SectionLabel(
            if (daily.steps == 0) "Сегодня"
            else "Сегодня · сделано ${daily.doneSteps} из ${daily.steps}"
        )

        if (daily.steps == 0) {
            Text(
                "Все задания, которые есть в приложении, вы решаете верно. " +
                        "Держите уровень: решите вариант целиком на экране предмета, " +
                        "а вопросы к повторению появятся здесь сами.",
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            CardGroup {
                val tasks = daily.activeTasks
                tasks.forEachIndexed { index, task ->
                    TaskRow(
                        index = index,
                        task = task,
                        noticeAbove = daily.fresh && index in state.newTaskIndexes,
                        onClick = { onOpen(QuizRoute(task.taskId)) }
                    )
                }

                if (daily.waiting > 0) {
                    // This row is informational only, so it has no chevron and an empty click
                    // handler.
                    ListRow(
                        headline = "Ждут своего дня ещё ${daily.waiting}",
                        supporting = "Новые темы, которые ещё не отрабатывали.",
                        showChevron = false
                    ) {}
                }
            }

            // The footer switches to the completion message once the plan is finished.
            Text(
                if (daily.finished)
                    "План на сегодня выполнен. Завтра — новые задания."
                else
                    "Задание сделано, когда решена одна сессия тренажёра — до десяти " +
                            "вопросов. Номера выбраны на весь день и завтра сменятся.",
                style = MaterialTheme.typography.bodySmall,
                color = PriveraTheme.colors.muted
            )
        }
    }
}

private fun taskLine(t: PlanTask): String {
    val lost = ScoreForecasts.points(t.lost)
    // A null percent means the task is not started. A loss that formats as "0" shows only the
    // percent.
    val scored = if (t.percent == null)
        "не начато · ${t.points} ${PlanText.points(t.points)}"
    else if (lost == "0")
        "верно ${t.percent} %"
    else
        "теряется ≈ $lost из ${t.points} · верно ${t.percent} %"
    val today = if (t.done)
        "сегодня решено"
    else
        "сегодня ${t.answeredToday.coerceAtMost(t.session)} из ${t.session}"
    return "$scored · $today"
}

/** Check mark in the success color. */
@Composable
private fun Done() {
    Icon(
        checkIcon,
        contentDescription = "Сделано",
        modifier = Modifier.size(22.dp),
        tint = PriveraTheme.colors.success
    )
}

/**
 * Bar with the forecast and the plan's target, both kept within the plan's maximum.
 */
@Composable
private fun GoalBar(daily: DailyPlan, color: Color) {
    // Floor of 1 keeps the range 0..max valid, since a negative max would make coerceIn throw. For
    // example, max 100 and forecast 120 draw as 100.
    val max = daily.max.coerceAtLeast(1)
    // A missing forecast is drawn as 0.
    val forecast = (daily.forecast ?: 0).coerceIn(0, max)
    val target = daily.plan.target.coerceIn(0, max)

    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(16.dp)
            .semantics {
                goalBarSemantics(daily, target, this)
            }
    ) {
        goalBarContent(target, max, forecast, color)
    }
}
