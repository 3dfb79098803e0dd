package com.mitafen.privera.feature.plan.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.plan.DailyPlan
import com.mitafen.privera.core.plan.PlanText
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.SubjectColors

// Card content of the plan screen: days left until the exam, exam name and date, and the daily goal.
@Composable
private fun ColumnScope.PlanCardContent(
    state: PlanContract.State,
    daily: DailyPlan,
    accent: SubjectColors,
    days: Int,
    spacing: PriveraSpacing,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(spacing.l),
        verticalArrangement = Arrangement.spacedBy(spacing.s),
    ) {
        // Only counts above one get the large numeral with a unit label; one, zero and negative
        // counts fall through to a single countdown line from PlanText.
        if (days > 1) {
            // The label is bottom-aligned against the taller numeral, and its own bottom padding
            // lifts it off that edge.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                Text(days.toString(), style = PriveraTheme.text.numeral, color = accent.content)
                Text(
                    "${PlanText.days(days)} до экзамена",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
        } else {
            Text(PlanText.countdown(days), style = MaterialTheme.typography.titleLarge, color = accent.content)
        }
        // The date comes from daily.plan rather than from state.
        Text(
            "${state.exam} · ${PlanText.date(daily.plan.examDate)}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The bar and the goal text below read the same daily, so they always agree.
        GoalBar(daily, accent.content)
        Text(PlanText.goal(daily), style = MaterialTheme.typography.bodyMedium)
    }
}
