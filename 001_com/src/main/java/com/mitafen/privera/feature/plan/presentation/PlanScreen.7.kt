package com.mitafen.privera.feature.plan.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.plan.DailyPlan
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.feature.quiz.presentation.QuizHtml
import com.mitafen.privera.navigation.QuizRoute

@Composable
private fun Today(state: PlanContract.State, daily: DailyPlan, onOpen: (QuizRoute) -> Unit) {
    SectionLabel("Сегодня")
    Card(
        Modifier
            .fillMaxWidth()
            .rowCard(),
    ) {
        CardGroup {
            daily.tasks.forEachIndexed { index, task ->
                if (index > 0) GroupDivider()
                NavRow(
                    "Задание ${task.number}",
                    { onOpen(QuizRoute(subject = state.subject, exam = "${state.exam} ${task.number}")) },
                    subtitle = taskLine(task),
                    trailing = if (task.done) { { Done() } } else { {} },
                )
            }
            if (daily.hasReview) {
                // The review row needs a divider only when task rows sit above it.
                if (daily.tasks.isNotEmpty()) GroupDivider()
                NavRow(
                    "Повторение",
                    { onOpen(QuizRoute(subject = state.subject, exam = state.exam, review = true)) },
                    subtitle = if (daily.reviewDone) {
                        "всё повторено"
                    } else {
                        "${daily.review} ${QuizHtml.questionsWord(daily.review)} пора повторить"
                    },
                    trailing = if (daily.reviewDone) { { Done() } } else { {} },
                )
            }
        }
    }
}

// Progress track filled up to the forecast, with a thin marker at the target score.
@Composable
private fun GoalBar(daily: DailyPlan, color: Color) {
    val target = daily.target
    val max = daily.max
    val forecast = daily.forecast ?: 0
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(16.dp)
            .semantics {
                contentDescription = "Прогноз ${daily.forecast ?: 0} из ${daily.max}, цель $target"
            },
    ) {
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                .height(8.dp)
                .background(PriveraTheme.colors.well, RoundedCornerShape(4.dp)),
        ) {
            // A missing forecast counts as 0, and then no fill is drawn, leaving only the empty
            // track.
            if (forecast > 0) {
                Box(
                    Modifier
                        .fillMaxWidth(forecast.toFloat() / max)
                        .height(8.dp)
                        .background(color, RoundedCornerShape(4.dp)),
                )
            }
        }
        // Declared after the track so it draws on top of the fill.
        Box(
            Modifier
                .offset(x = (maxWidth - 2.dp) * (target.toFloat() / max))
                .width(2.dp)
                .height(16.dp)
                .background(MaterialTheme.colorScheme.onSurface, RoundedCornerShape(1.dp)),
        )
    }
}
