/*
 * Shows one month as a Monday-first grid and lets the user pick a date within first..last.
 * MonthCalendar keeps the shown month in remembered state, and the arrow buttons move it one month
 * at a time between the months of first and last. Each day cell is drawn by Day, which highlights
 * the selected date and makes only in-range dates clickable, sending them to onPick.
 */
package com.mitafen.privera.feature.plan.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.plan.PlanText
import com.mitafen.privera.designsystem.SubjectColors
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus

@Suppress("LongMethod")
@Composable
fun MonthCalendar(
    selected: LocalDate?,
    first: LocalDate,
    last: LocalDate,
    colors: SubjectColors,
    onPick: (LocalDate) -> Unit,
) {
    // The shown month is always held as its first day, starting from the month of selected, or of
    // first when nothing is selected. Because remember has no keys, this is only the initial
    // value: later changes to selected or first do not move it.
    var month by remember { mutableStateOf(LocalDate((selected ?: first).year, (selected ?: first).month, 1)) }
    // The day count is the distance from the 1st to the 1st of the next month, e.g. 29 for
    // February 2024.
    val daysInMonth = month.daysUntil(month.plus(DatePeriod(months = 1)))
    // isoDayNumber runs from Monday=1 to Sunday=7, so lead is the number of blank cells before day
    // 1. For a month starting on a Wednesday, lead is 2.
    val lead = month.dayOfWeek.isoDayNumber - 1
    // Both range bounds are cut down to the 1st of their month, so the arrow checks compare whole
    // months and not days.
    val minMonth = LocalDate(first.year, first.month, 1)
    val maxMonth = LocalDate(last.year, last.month, 1)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow is disabled once the shown month reaches the month of first, so
            // navigation cannot go earlier.
            IconButton(onClick = { month = month.plus(DatePeriod(months = -1)) }, enabled = month > minMonth) {
                Icon(previousIcon, text(Strings.COMMON_BACK), tint = MaterialTheme.colorScheme.onSurface)
            }
            Text(
                "${MONTHS[month.month.ordinal]} ${month.year}",
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            // Likewise, the forward arrow stops at the month of last.
            IconButton(onClick = { month = month.plus(DatePeriod(months = 1)) }, enabled = month < maxMonth) {
                Icon(nextIcon, text(Strings.COMMON_ADVANCE), tint = MaterialTheme.colorScheme.onSurface)
            }
        }
        Row(Modifier.fillMaxWidth()) {
            WEEKDAYS.forEach { day ->
                Text(
                    day,
                    modifier = Modifier.weight(1f),
                    color = PriveraTheme.colors.muted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        val cells = lead + daysInMonth
        // The row count rounds the cell count up to whole weeks. For example, lead 6 plus 31 days
        // gives 37 cells, which is 6 rows.
        for (week in 0 until (cells + 6) / 7) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                for (weekday in 0..6) {
                    // With lead 2, week 0 and weekday 2 give day 1. Values outside 1..daysInMonth
                    // become blank cells.
                    val dayNumber = week * 7 + weekday - lead + 1
                    // An empty Box still takes its weight, which keeps the seven columns aligned.
                    Box(Modifier.weight(1f).height(44.dp), contentAlignment = Alignment.Center) {
                        if (dayNumber in 1..daysInMonth) {
                            val date = month.plus(DatePeriod(days = dayNumber - 1))
                            // The range check includes both ends. Out-of-range days are still
                            // drawn, just not clickable.
                            Day(date, date == selected, date in first..last, colors) { onPick(date) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Day(
    date: LocalDate,
    selected: Boolean,
    enabled: Boolean,
    colors: SubjectColors,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .then(if (selected) Modifier.background(colors.tile, CircleShape) else Modifier)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .semantics {
                contentDescription = PlanText.date(date)
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            date.day.toString(),
            color = when {
                selected -> colors.onTile
                enabled -> MaterialTheme.colorScheme.onSurface
                else -> PriveraTheme.colors.muted.copy(alpha = 0.5f)
            },
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Indexed by month.ordinal, so the order must run January to December.
 */
private val MONTHS = listOf(
    "январь",
    "февраль",
    "март",
    "апрель",
    "май",
    "июнь",
    "июль",
    "август",
    "сентябрь",
    "октябрь",
    "ноябрь",
    "декабрь",
)

/**
 * Monday-first, matching how lead is computed from isoDayNumber.
 */
private val WEEKDAYS = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

private val previousIcon = Icons.AutoMirrored.Filled.KeyboardArrowLeft
private val nextIcon = Icons.AutoMirrored.Filled.KeyboardArrowRight

/** Texts of the month arrows, by key. */
private enum class Strings(val text: String) { COMMON_BACK("Предыдущий месяц"), COMMON_ADVANCE("Следующий месяц") }

private fun text(key: Strings): String = key.text
