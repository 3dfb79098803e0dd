/*
 * Shows a study plan screen driven by PlanViewModel: PlanScreen collects the view model's state
 * and renders one of four branches (loading text, an invitation to start when there is no plan, an
 * error message, or the plan itself). User actions go back up as PlanContract.Intent values passed
 * to viewModel.handle, while onQuiz is threaded down to Today in the plan branch and onBack is
 * handed to PlanScaffold. The plan view takes the remaining days from DailyPlan.daysLeft and uses
 * them to pick the message under the task card. It reads state.confirmDelete to choose between a
 * single delete button and a confirm/cancel pair, so deletion takes two steps: AskDelete, then
 * Delete or CancelDelete.
 */
package com.mitafen.privera.feature.plan.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.plan.DailyPlan
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.navigation.QuizRoute
import org.koin.androidx.compose.koinViewModel

@Composable
fun PlanScreen(
    onBack: () -> Unit,
    onQuiz: (QuizRoute) -> Unit,
    viewModel: PlanViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and the
    // delegated read recomposes this function whenever a new state is emitted.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // state is copied into s because a delegated property cannot be smart-cast, and s.message and
    // s.daily need the narrowed type. Every branch applies the scaffold padding first and then
    // spacing.xl, so content clears the scaffold before its own inset.
    PlanScaffold(
        title = "План",
        onBack = onBack,
        fab = { PlanNewFab() },
    ) { padding ->
        when (val s = state) {
            is PlanContract.State.Loading ->
                Text("Загружаем…", Modifier.padding(padding).padding(PriveraTheme.spacing.xl))
            is PlanContract.State.NoPlan ->
                NoPlan(onNewPlan = { viewModel.handle(PlanContract.Intent.NewPlan) },
                    modifier = Modifier.padding(padding).padding(PriveraTheme.spacing.xl))
            is PlanContract.State.Error ->
                Text(s.message, Modifier.padding(padding).padding(PriveraTheme.spacing.xl))
            is PlanContract.State.Data ->
                Plan(s, s.daily, Modifier.padding(padding).padding(PriveraTheme.spacing.xl),
                    viewModel::handle, onQuiz)
        }
    }
}

/**
 * Shown in the NoPlan state: a profile preview, two placeholder sections for the test overview and
 * exam forecast, and a button that starts a new plan through the NewPlan intent.
 */
@Composable
private fun NoPlan(onNewPlan: () -> Unit, modifier: Modifier) {
    val spacing = PriveraTheme.spacing
    // Merging descendants lets accessibility services read the column's static texts as a grouped
    // node.
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(spacing.xl),
    ) {
        ProfilePreviewCard()
        Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
            Text("Обзор теста", style = MaterialTheme.typography.titleSmall)
            Text(
                "Станет доступен после теста: покажем общий балл, области и слабые места",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
            Text("Прогноз экзамена", style = MaterialTheme.typography.titleSmall)
            Text(
                "Появится в день экзамена. До него держим прогнозы в секрете — " +
                    "по мотивам Менделя (наследственность гороха): они не должны влиять на ход " +
                    "подготовки.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The button is also marked as a heading, and both icons are given an empty description
        // string.
        SolidButton(
            text = "Попробовать",
            modifier = Modifier.fillMaxWidth().semantics { heading() },
            leading = { AppIcon(AppIcons.Lightning, "", size = 16.dp) },
            trailing = { AppIcon(AppIcons.ArrowRight, "", size = 16.dp) },
            onClick = onNewPlan,
        )
        Text(
            "Сначала тест — он занимает пару минут",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Renders the Data state in three stacked parts: a card with the exam header and the task list, a
 * message or Today block chosen by daysLeft, and the edit and delete controls whose taps are all
 * sent through onIntent.
 */
@Composable
private fun Plan(
    state: PlanContract.State,
    daily: DailyPlan,
    modifier: Modifier,
    onIntent: (PlanContract.Intent) -> Unit,
    onOpen: (QuizRoute) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    // One accent colour per subject is reused for the calendar icon, the exam name and every task
    // dot, so all three match.
    val accent = PriveraTheme.colors.subject(state.subject)
    val days = daily.daysLeft
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.xl),
    ) {
        CardGroup {
            Column(
                modifier = Modifier.padding(spacing.l),
                verticalArrangement = Arrangement.spacedBy(spacing.l),
            ) {
                Row(
                    modifier = Modifier
                        .padding(bottom = spacing.s)
                        .semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacing.m),
                ) {
                    AppIcon(AppIcons.Calendar, "", tint = accent.color, size = 20.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Negative day counts are shown as zero here; for example, daysLeft = -3
                        // reads "0 дн", while the branch below still uses the raw -3 to show the
                        // exam-passed message.
                        Text("${state.examDate} · ${if (days <= 0) 0 else days} дн до экзамена")
                        Text(
                            "«${state.exam}»",
                            color = accent.color,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // taskCountLabel comes ready-made from DailyPlan and is exposed as a heading for
                // accessibility navigation.
                Text(
                    daily.taskCountLabel,
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                // One row per task in list order; an empty list leaves only the count heading in
                // the card.
                state.tasks.forEach { task ->
                    Row(
                        modifier = Modifier.semantics(mergeDescendants = true) {},
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(spacing.s),
                    ) {
                        // The dot is centred in a fixed box of Tokens.touchTarget height and 18dp
                        // width, and because the row is aligned to Top, the dot keeps the same
                        // position however many lines the task text wraps to.
                        Box(
                            modifier = Modifier.height(Tokens.touchTarget).width(18.dp),
                            contentAlignment = Alignment.Center,
                        ) { StatusDot(accent.color, size = 6.dp) }
                        Column(
                            modifier = Modifier.semantics(mergeDescendants = true) {},
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(task.text, style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface)
                            // The tag receives both the task's area and the plan's subject.
                            ProgramTag(task.areaId, state.subject)
                        }
                    }
                }
            }
        }
        when {
            // Three cases on the raw count: below zero means the exam has passed, zero means exam
            // day with no new tasks, and anything positive (for example 5) shows Today, which
            // receives onOpen for opening quizzes.
            days < 0 -> Text(
                "Экзамен прошёл. Если его перенесли — измените дату, иначе план можно удалить.",
                style = MaterialTheme.typography.bodyMedium,
            )
            days == 0 -> Text(
                "Сегодня экзамен — новых заданий нет. Удачи!",
                style = MaterialTheme.typography.bodyMedium,
            )
            else -> Today(state, daily, onOpen)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.xs),
        ) {
            // Each text button here has a minimum height of 48dp for touch, independent of its
            // text size.
            TextButton(
                onClick = { onIntent(PlanContract.Intent.Edit) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("Изменить",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold) }
            // Whether confirmation is pending comes only from state, so this screen never toggles
            // it locally; it just sends AskDelete or CancelDelete and redraws from the next state.
            if (state.confirmDelete) {
                Text(
                    "Удалить план? Ответы и прогноз останутся.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.s),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only this button sends Delete, and its error colour sets it apart from the
                    // muted first-step button.
                    TextButton(
                        onClick = { onIntent(PlanContract.Intent.Delete) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Удалить план",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium) }
                    TextButton(
                        onClick = { onIntent(PlanContract.Intent.CancelDelete) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Отмена",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium) }
                }
            } else {
                // The first step sends AskDelete and does not delete anything; it is drawn in the
                // muted variant colour.
                TextButton(
                    onClick = { onIntent(PlanContract.Intent.AskDelete) },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text("Удалить план",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}
