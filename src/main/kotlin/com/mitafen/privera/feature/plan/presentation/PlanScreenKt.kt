/*
 * Draws the study-plan screen from the state of a PlanStore. It sends Load once and redraws on
 * every new state. PlanContent picks one of four bodies: nothing while loading, a notice when the
 * exam format is unknown, the form while editing or before a plan exists, or the finished plan.
 * Form and plan actions go back to the store as PlanContract.Intent values through dispatch. Back
 * and task rows use the NavController directly. The only state kept outside the store is whether
 * the date picker is open.
 */
package com.mitafen.privera.feature.plan.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.exam.ScoreForecasts
import com.mitafen.privera.core.plan.DailyPlan
import com.mitafen.privera.core.plan.PlanTask
import com.mitafen.privera.core.plan.PlanText
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.quiz.presentation.QuizHtml
import com.mitafen.privera.icons.checkIcon
import com.mitafen.privera.navigation.QuizRoute
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Экран плана подготовки — герой предмета, заполнение формы и готовый план.
 */
@Composable
fun PlanScreen(store: PlanStore, navController: NavController) {
    // collectAsState turns the store's state flow into Compose state, so each new value recomposes
    // the whole screen.
    val state by store.state.collectAsState()
    val s = PriveraTheme.spacing
    // The subject accent is computed again on every state change, so header and body colours
    // follow state.subject.
    val accent = PriveraTheme.colors.subject(state.subject)

    // Runs once per entry into composition.
    LaunchedEffect(Unit) { store.dispatch(PlanContract.Intent.Load) }

    // The Scaffold's inner padding goes to PlanContent, so the scrolling body starts below the
    // header bar instead of under it.
    Scaffold(
        modifier = Modifier,
        topBar = {
            HeaderContent(
                accent = accent,
                state = state,
                navController = navController,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        PlanContent(
            spacing = s,
            store = store,
            navController = navController,
            state = state,
            padding = padding,
        )
    }
}

@Composable
private fun BackAction(navController: NavController) {
    // Back only pops the navigation stack; no intent reaches the store.
    BackButton(onClick = { navController.popBackStack() })
}

@Composable
private fun HeaderContent(accent: SubjectColors, state: PlanContract.State, navController: NavController) {
    // Empty parts are dropped before joining, so a title "A" with exam "B" gives "A · B". An empty
    // exam gives just "A", and both empty give an empty overline.
    val subtitle = listOf(state.subjectTitle, state.exam).filter(String::isNotEmpty).joinToString(" · ")

    NotebookHeader(
        title = "План подготовки",
        overline = subtitle,
        overlineColor = accent.content,
        navigation = { BackAction(navController) },
    )
}

@Composable
private fun PlanContent(spacing: PriveraSpacing, store: PlanStore, navController: NavController, state: PlanContract.State, padding: PaddingValues) {
    // The Scaffold padding comes before verticalScroll, so it shrinks the viewport. The gutter
    // padding comes after, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.gutter, vertical = spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Content is capped at 560 dp and fills anything narrower; the column's CenterHorizontally
        // centres it on wide screens.
        val contentMod = Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()

        // Copying state.daily into a local val lets the else branch pass it on as non-null.
        val daily = state.daily
        when {
            // Пока идёт загрузка, тело экрана пустое.
            state.loading -> Unit
            // This check comes before editing, so the form is never shown for an exam whose format
            // is unknown.
            state.format == null -> Text(
                text = "Формата этого экзамена в приложении нет.",
                modifier = contentMod,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The form appears both for a first plan (daily is null) and for editing an existing
            // one (editing is true).
            state.editing || daily == null -> Form(
                state = state,
                modifier = contentMod,
                onIntent = remember(store) { store::dispatch },
            )
            else -> Plan(
                state = state,
                daily = daily,
                modifier = contentMod,
                onIntent = remember(store) { store::dispatch },
                onOpen = remember(navController) { { route -> navController.navigate(route) } },
            )
        }
    }
}

@Composable
private fun Form(
    state: PlanContract.State,
    modifier: Modifier,
    onIntent: (PlanContract.Intent) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    // The date picker starts open while no date is chosen yet;
    // the date button toggles it afterwards.
    val pickingDate = remember { mutableStateOf(state.formDate == null) }
    // Nothing is drawn until state.today is known, because the calendar's selectable range is
    // built from it.
    val today = state.today ?: return

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.l),
    ) {
        // This is the same material3 Text imported above, written with its full package name.
        androidx.compose.material3.Text(
            "Укажите дату экзамена и сколько первичных баллов хотите набрать. Каждый день план " +
                "даст задания, где по прогнозу теряется больше всего баллов, и вопросы, которые " +
                "пора повторить.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
            SectionLabel("Дата экзамена")
            // The button only flips the local picker flag; the date itself changes only through
            // the calendar.
            OutlinedButton(
                onClick = { pickingDate.value = !pickingDate.value },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
            ) {
                DateButtonLabel(state)
            }
            if (pickingDate.value) {
                CardGroup {
                    // Picking a date sends the intent and closes the picker; the date button
                    // toggles it too.
                    DateCard(spacing, state, today, onIntent, pickingDate)
                }
            }
            Text(
                "Дни ЕГЭ и ОГЭ — в расписании Рособрнадзора, дату ВПР назовёт школа.",
                color = PriveraTheme.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
            SectionLabel("Цель")
            // The field shows the raw text formTarget, while the parsed value lives in
            // state.target. Non-empty text that did not parse marks an error; empty text does not.
            OutlinedTextField(
                value = state.formTarget,
                onValueChange = targetChanged(onIntent),
                label = { Text("Первичный балл") },
                singleLine = true,
                isError = state.formTarget.isNotEmpty() && state.target == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                suffix = { MaxLabel(state) },
                modifier = Modifier.fillMaxWidth(),
            )
            val target = state.target
            // A mark is looked up only when both a parsed target and a format exist; otherwise the
            // hint falls back to the text about variant points.
            val mark = if (target != null) state.format?.mark(target) else null
            val hint = if (mark != null) {
                "Это отметка «$mark»."
            } else {
                // A non-null missing note is added after a leading space; a null note adds
                // nothing.
                val missing = state.format?.missing?.let { " $it" }.orEmpty()
                "Баллы варианта в приложении: прогноз считается в них же.$missing"
            }
            Text(
                hint,
                color = PriveraTheme.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Save is disabled whenever state.canSave is false, so invalid form values cannot be
        // submitted from here.
        Button(
            onClick = { onIntent(PlanContract.Intent.Save) },
            enabled = state.canSave,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) {
            SubmitLabel(state)
        }
        // Cancel appears only when a saved plan exists to return to; while the first plan is being
        // made, the only way out is back.
        if (state.daily != null) {
            TextButton(
                onClick = { onIntent(PlanContract.Intent.CancelEdit) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { androidx.compose.material3.Text("Отмена") }
        }
    }
}

@Composable
private fun RowScope.DateButtonLabel(state: PlanContract.State) {
    // Shows the chosen date formatted by PlanText, or a prompt while formDate is null.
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
    // The picker shares the subject accent, so it matches the header colours.
    Box(modifier = Modifier.padding(spacing.s)) {
        // Selectable range: from tomorrow up to two years ahead.
        MonthCalendar(
            selected = state.formDate,
            first = today.plus(DatePeriod(days = 1)),
            last = today.plus(DatePeriod(years = 2)),
            colors = PriveraTheme.colors.subject(state.subject),
            onPick = remember(onIntent) {
                { date: LocalDate ->
                    onIntent(PlanContract.Intent.SetDate(date))
                    // Closing happens after the intent is sent, so the button label shows the new
                    // date as soon as the store updates.
                    picking.value = false
                }
            },
        )
    }
}

/**
 * Every keystroke sends the whole raw string; parsing and checking are left to the store.
 */
private fun targetChanged(onIntent: (PlanContract.Intent) -> Unit): (String) -> Unit =
    { target -> onIntent(PlanContract.Intent.SetTarget(target)) }

@Composable
private fun MaxLabel(state: PlanContract.State) {
    // The suffix shows the format's maximum, e.g. "из 32" when state.max is 32.
    Text("из ${state.max}")
}

@Composable
private fun RowScope.SubmitLabel(state: PlanContract.State) {
    Text(
        when {
            // With no saved plan the button reads as creating one; otherwise it saves changes to
            // the existing plan.
            state.daily == null -> "Составить план"
            else -> "Сохранить"
        },
    )
}

/**
 * Shows the plan card, a message or today's tasks depending on days left, and the edit and delete
 * actions.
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
    val accent = PriveraTheme.colors.subject(state.subject)
    // daysLeft decides both the card headline and which body follows it.
    val days = daily.daysLeft
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.xl),
    ) {
        // The card is drawn whatever the value of daysLeft, including past exams.
        CardGroup { PlanCardContent(state, daily, accent, days, spacing) }
        when {
            // Only a positive daysLeft reaches Today.
            days < 0 -> Text(
                "Экзамен прошёл. Если его перенесли — измените дату, иначе план можно удалить.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // On exam day no task list is drawn, even if daily.tasks is not empty.
            days == 0 -> Text(
                "Сегодня экзамен — новых заданий нет. Удачи!",
                style = MaterialTheme.typography.bodyMedium,
            )
            else -> Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) { Today(state, daily, onOpen) }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.xs),
        ) {
            // Edit only switches the store to editing; PlanContent then shows the form with the
            // plan's current values.
            TextButton(
                onClick = { onIntent(PlanContract.Intent.Edit) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("Изменить", style = MaterialTheme.typography.bodyMedium) }
            // Deletion takes two steps: AskDelete shows the question, only its button sends Delete.
            if (state.confirmDelete) {
                // The question stays until Delete or CancelDelete changes confirmDelete in the
                // store.
                Text(
                    "Удалить план? Ответы и прогноз останутся.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
                    TextButton(
                        onClick = { onIntent(PlanContract.Intent.Delete) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Удалить план", color = MaterialTheme.colorScheme.error) }
                    TextButton(
                        onClick = { onIntent(PlanContract.Intent.CancelDelete) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Отмена", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            } else {
                // The first tap only asks; the store's confirmDelete flag then swaps this button
                // for the question row.
                TextButton(
                    onClick = { onIntent(PlanContract.Intent.AskDelete) },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text("Удалить план", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
}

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
        // More than one day shows a large numeral with a word from PlanText.days, e.g. 5 followed
        // by "… до экзамена". A value of 1, 0 or less uses the single countdown line from
        // PlanText.countdown.
        if (days > 1) {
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
        // The date comes from the saved plan (daily.plan.examDate), not from the form, so unsaved
        // edits do not appear here.
        Text(
            "${state.exam} · ${PlanText.date(daily.plan.examDate)}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The bar and the goal text below both read the same DailyPlan, so they show the same
        // forecast and target.
        GoalBar(daily, accent.content)
        Text(PlanText.goal(daily), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Today(state: PlanContract.State, daily: DailyPlan, onOpen: (QuizRoute) -> Unit) {
    SectionLabel("Сегодня")
    CardGroup {
        // A divider goes before every row except the first, so the list never starts with a line.
        daily.tasks.forEachIndexed { index, task ->
            if (index > 0) GroupDivider()
            NavRow(
                title = "Задание ${task.number}",
                onClick = { onOpen(QuizRoute(subject = state.subject, exam = "${state.exam} ${task.number}")) },
                subtitle = taskLine(task),
                trailing = if (task.done) { { Done() } } else { {} },
            )
        }
        // The review row shows only when the plan has review. Its divider is added only if task
        // rows come before it.
        if (daily.hasReview) {
            if (daily.tasks.isNotEmpty()) GroupDivider()
            NavRow(
                title = "Повторение",
                onClick = { onOpen(QuizRoute(subject = state.subject, exam = state.exam, review = true)) },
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

/**
 * Builds the subtitle from two parts joined by " · ": progress on the task overall, then today's
 * session.
 */
private fun taskLine(t: PlanTask): String {
    // Lost points are compared after formatting, so a loss that formats as "0" counts as no loss
    // and only the percent is shown.
    val lost = ScoreForecasts.points(t.lost)
    val scored = if (t.percent == null)
        "не начато · ${t.points} ${PlanText.points(t.points)}"
    else if (lost == "0")
        "верно ${t.percent} %"
    else
        "теряется ≈ $lost из ${t.points} · верно ${t.percent} %"
    // Today's count is capped at the session size, so answeredToday 7 with session 5 reads
    // "сегодня 5 из 5".
    val today = if (t.done)
        "сегодня решено"
    else
        "сегодня ${t.answeredToday.coerceAtMost(t.session)} из ${t.session}"
    return "$scored · $today"
}

/** Check mark in the success color. */
@Composable
private fun Done() {
    // The content description keeps the check mark readable by screen readers.
    Icon(
        checkIcon,
        contentDescription = "Сделано",
        modifier = Modifier.size(22.dp),
        tint = PriveraTheme.colors.success
    )
}

// Progress track filled up to the forecast, with a thin marker at the target score.
@Composable
private fun GoalBar(daily: DailyPlan, color: Color) {
    val target = daily.plan.target
    val max = daily.max
    // A missing forecast counts as 0, so the fill is left out entirely and only the track and
    // target marker show.
    val forecast = daily.forecast ?: 0
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(16.dp)
            .semantics {
                // The description uses the same fallback of 0 as the drawn fill, so spoken and
                // drawn values agree.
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
            // The fill's width is the share forecast/max of the track, e.g. 12 of 32 fills 37.5 %.
            if (forecast > 0) {
                Box(
                    Modifier
                        .fillMaxWidth(forecast.toFloat() / max)
                        .height(8.dp)
                        .background(color, RoundedCornerShape(4.dp)),
                )
            }
        }
        Box(
            Modifier
                .offset(x = (maxWidth - 2.dp) * (target.toFloat() / max))
                .width(2.dp)
                .height(16.dp)
                .background(MaterialTheme.colorScheme.onSurface, RoundedCornerShape(1.dp)),
        )
    }
}
