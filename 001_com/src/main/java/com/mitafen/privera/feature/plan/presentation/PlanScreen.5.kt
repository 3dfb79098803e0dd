package com.mitafen.privera.feature.plan.presentation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.plan.PlanText
import com.mitafen.privera.designsystem.PriveraSpacing
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

@Composable
private fun RowScope.DateButtonLabel(state: PlanContract.State) {
    // With no date chosen, the button shows a prompt instead of a formatted date.
    Text(
        text = state.formDate?.let { PlanText.date(it) } ?: "Выбрать дату",
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
private fun ColumnScope.DateCard(
    spacing: PriveraSpacing,
    state: PlanContract.State,
    today: LocalDate,
    onIntent: (PlanContract.Intent) -> Unit,
    picking: MutableState<Boolean>,
) {
    Box(modifier = Modifier.padding(spacing.s)) {
        // Selectable range: from tomorrow up to two years ahead.
        MonthCalendar(
            selected = state.formDate,
            min = today.plus(DatePeriod(days = 1)),
            max = today.plus(DatePeriod(years = 2)),
            subject = PriveraTheme.colors.subject(state.subject),
            onDate = remember(onIntent) {
                { date: LocalDate ->
                    onIntent(PlanContract.Intent.SetDate(date))
                    // Choosing a date also closes the picker. The lambda is remembered only on
                    // onIntent, but it writes through the same MutableState object, so the close
                    // still reaches the caller's state.
                    picking.value = false
                }
            },
        )
    }
}

/**
 * Every edit is forwarded as a SetTarget intent without trimming or checks, so empty text passes
 * through unchanged.
 */
private fun targetChanged(onIntent: (PlanContract.Intent) -> Unit): (String) -> Unit =
    { target -> onIntent(PlanContract.Intent.SetTarget(target)) }

@Composable
private fun MaxLabel(state: PlanContract.State) {
    Text("из ${state.max}")
}

@Composable
private fun RowScope.SubmitLabel(state: PlanContract.State) {
    Text(
        when {
            // A null daily shows the create label. Any non-null value shows the save label.
            state.daily == null -> "Составить план"
            else -> "Сохранить"
        },
    )
}
