/*
 * Builds a score-forecast card for one subject and exam. It resolves the exam format, asks
 * ScoreForecasts for a forecast built from the task list, and lays everything out inside one
 * CardGroup: a headline number, a progress bar, per-course lines, one row per loss zone and a
 * footnote. Without a format nothing is emitted; without a forecast only a hint is shown. Loss
 * rows find the matching ExamTask by number and hand it to onOpenTask. pointsWord supplies the
 * Russian plural used in the untouched-tasks sentence.
 */
package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.exam.ScoreForecasts
import com.mitafen.privera.core.model.ExamTask
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.designsystem.components.SectionLabel

/**
 * «Прогноз балла»: главное число (первичный балл и отметка), прогресс-полоса, зоны потерь
 * и не начатые задания. Для неизвестного формата экзамена ничего не показывает.
 */
@Composable
fun ForecastCard(
    subject: String,
    exam: String,
    tasks: List<ExamTask>,
    onOpenTask: (ExamTask) -> Unit,
) {
    // Returning here leaves the composable before CardGroup runs, so an unknown format shows no
    // card at all, not even an empty frame.
    val format = ExamFormats.of(subject, exam) ?: return
    val forecast = ScoreForecasts.of(format, tasks)
    // Only the first entry of losses is named in the summary sentence as the biggest loss, so the
    // order ScoreForecasts gives that list decides which task is mentioned.
    val loss = forecast?.losses?.firstOrNull()
    // One accent colour per subject is shared by the section label, the big numeral and the bar
    // fill.
    val accent = PriveraTheme.colors.subject(subject)

    CardGroup {
        Column(
            modifier = Modifier.fillMaxWidth().padding(PriveraTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
        ) {
            SectionLabel("Прогноз балла", color = accent.content)
            if (forecast == null) {
                // Прогноза ещё нет — подсказываем, как его получить.
                Text(
                    "Решите несколько заданий в тренажёре или вариант целиком — здесь " +
                        "появится, сколько баллов вы набираете сейчас.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        "≈ ${forecast.score}",
                        style = PriveraTheme.text.numeral,
                        color = accent.content,
                    )
                    Text(
                        buildString {
                            append("из ${forecast.max} первичных")
                            // The mark is optional; when it is null the line stays short, e.g. "из
                            // 29 первичных" with no grade in quotes.
                            if (forecast.mark != null) append(" — «${forecast.mark}»")
                        },
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                // Прогресс-полоса: доля набранных баллов от максимума.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .background(PriveraTheme.colors.well, RoundedCornerShape(4.dp))
                        .semantics {
                            // The bar is purely visual, so this description gives screen readers
                            // the same score and maximum that the fill shows.
                            contentDescription =
                                "Набрано примерно ${forecast.score} из ${forecast.max}"
                        },
                ) {
                    // The fill width is score divided by max, e.g. 12 of 29 fills about 0.41 of
                    // the track. coerceAtLeast(1) keeps a zero max from causing division by zero,
                    // and the divisor then becomes 1.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(forecast.score.toFloat() / forecast.max.coerceAtLeast(1))
                            .height(8.dp)
                            .background(accent.content, RoundedCornerShape(4.dp)),
                    )
                }
                // When there is no loss entry the sentence ends with a plain period; otherwise it
                // names the task number of the first loss.
                Text(
                    "Сейчас вы набираете примерно ${forecast.score} из ${forecast.max}" +
                        (if (forecast.mark != null) " — это отметка «${forecast.mark}»" else "") +
                        (loss?.let { ", больше всего баллов теряете на задании ${it.number}." } ?: "."),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Each course gets its own line, and its mark is printed directly with no null
                // check.
                forecast.courses.forEach { course ->
                    Text(
                        "${course.title}: ≈ ${course.score} из ${course.max} — «${course.mark}»",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The rough flag comes from the forecast itself; the threshold in the message is
                // not computed here.
                if (forecast.rough) {
                    Text(
                        "Прогноз пока грубый: начата меньше трети заданий.",
                        style = MaterialTheme.typography.bodySmall,
                        color = PriveraTheme.colors.muted,
                    )
                }
            }
        }
        // Зоны потерь: задание (открывается по нажатию), сколько баллов теряется и процент верно.
        if (forecast != null && forecast.losses.isNotEmpty()) {
            // A divider precedes every row, so the first row is also separated from the summary
            // column above it.
            forecast.losses.forEach { lost ->
                GroupDivider()
                // If no task carries this number the row still appears, but tapping it does
                // nothing.
                val task = tasks.find { it.label.number == lost.number }
                NavRow(
                    title = "Задание ${lost.number}",
                    subtitle = "теряется ≈ ${ScoreForecasts.points(lost.lost)} из ${lost.points} " +
                        "· верно ${lost.percent} %",
                    onClick = { if (task != null) onOpenTask(task) },
                )
            }
        }
        // Не начатые задания и пояснение к расчёту.
        forecast?.let { f ->
            GroupDivider()
            Column(
                modifier = Modifier.fillMaxWidth().padding(PriveraTheme.spacing.l),
                verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs),
            ) {
                if (f.untouched.isNotEmpty()) {
                    // The untouched-points total picks its word form through pointsWord, e.g. 3
                    // gives "балла" and 5 gives "баллов".
                    val n = f.untouchedPoints
                    Text(
                        "Не начаты задания ${ScoreForecasts.ranges(f.untouched)} — " +
                            "это ещё $n ${pointsWord(n)}.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The missing note, when present, is appended after a space to the fixed
                // explanation; when null the sentence ends after "не учтён."
                Text(
                    "Считается по последнему ответу на каждый вопрос; частичный балл не учтён." +
                        (f.missing?.let { " $it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = PriveraTheme.colors.muted,
                )
            }
        }
    }
}

/** «5 баллов» / «1 балл» / «2 балла» — склонение по правилам русского. */
private fun pointsWord(n: Int): String {
    // The tens check runs before the units check, so 11–14 and 111–114 give "баллов" rather than
    // "балл"/"балла". Traces: 21 gives t=21, u=1, so "балл"; 112 gives t=12, so "баллов"; 3 gives
    // u=3, so "балла"; 0 gives u=0, so "баллов".
    val t = n % 100
    val u = n % 10
    return when {
        t in 11..14 -> "баллов"
        u == 1 -> "балл"
        u in 2..4 -> "балла"
        else -> "баллов"
    }
}
