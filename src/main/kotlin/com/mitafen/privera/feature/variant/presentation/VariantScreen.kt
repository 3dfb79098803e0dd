/*
 * Drives one exam variant screen from a store: the state flow is collected into composition, each
 * user action is sent back as an Intent, and the phase in the state picks the HTML passage, the
 * top-bar clock, the task number row and the action panel. The passage is a string built by
 * variantBody, turned into a themed document by ArticleAssets and drawn by ArticleBodyView, whose
 * links come back as intents or navigation. While the phase is Solving, a loop sends Tick once a
 * second. The screen itself keeps only the built document and whether its view is still loading.
 */
package com.mitafen.privera.feature.variant.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.quiz.AnswerInput
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.feature.article.domain.ArticleAssets
import com.mitafen.privera.feature.article.presentation.ArticleBodyView
import com.mitafen.privera.feature.article.presentation.DocumentLink
import com.mitafen.privera.feature.article.presentation.rememberArticleTheme
import com.mitafen.privera.feature.quiz.presentation.GradeButtons
import com.mitafen.privera.feature.quiz.presentation.QuizContract
import com.mitafen.privera.feature.quiz.presentation.QuizHtml
import com.mitafen.privera.feature.variant.presentation.VariantContract.Intent
import com.mitafen.privera.feature.variant.presentation.VariantContract.Phase
import com.mitafen.privera.feature.variant.presentation.VariantContract.State
import com.mitafen.privera.navigation.ArticleRoute
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * A timed exam variant: the start page, the tasks one at a time under a running clock, the
 * self-grading of solutions, and the results with the answer sheet.
 */
@Composable
fun VariantScreen(store: VariantStore, navController: NavController) {
    val state by store.state.collectAsStateWithLifecycle()
    // Remembered per store, so the same dispatcher is handed to every child and lambda across
    // recompositions; a new store gets a new one.
    val onIntent = remember(store) { DispatchIntent(store) }
    val assets = koinInject<ArticleAssets>()
    val theme = rememberArticleTheme()
    // Null until the first passage is built, and null again whenever variantBody returns null.
    var document by remember { mutableStateOf<String?>(null) }
    // Starts true so the cover sits over the body until the view reports that it has finished
    // loading.
    var bodyLoading by remember { mutableStateOf(true) }
    val format = state.format

    // Keyed on Unit, so Load is sent once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { onIntent(Intent.Load) }
    // The clock ticks once a second while the tasks are being solved.
    LaunchedEffect(state.phase) {
        // state is read through the delegate on every pass, so the loop stops after the tick in
        // which the phase leaves Solving; the effect is also cancelled and restarted whenever the
        // phase changes.
        while (state.phase == Phase.Solving) {
            delay(1_000L)
            onIntent(Intent.Tick)
        }
    }

    // Recomputed on every recomposition; the effect below rebuilds the document only when this
    // string or the theme differs.
    val body = variantBody(state)
    LaunchedEffect(body, theme) { document = body?.let { assets.buildDocument(it, theme) } }

    Scaffold(
        topBar = {
            NotebookHeader(
                title = null,
                navigation = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BackButton(onClick = { navController.popBackStack() })
                        // Falls back to the word for variant while the format is not loaded yet.
                        Text(
                            (format?.let { ExamFormats.title(it.subject, it.exam) } ?: "Вариант").uppercase(),
                            style = PriveraTheme.text.overline,
                            color = PriveraTheme.colors.subject(format?.subject.orEmpty()).content,
                            maxLines = 1,
                        )
                    }
                },
                actions = {
                    if (state.phase == Phase.Solving) {
                        // Shown only while solving; the clock switches to the attention colour
                        // when less than five minutes, 300 000 ms, are left.
                        Text(
                            clockText(state.remaining),
                            style = PriveraTheme.text.mono.copy(fontWeight = FontWeight.SemiBold),
                            color = if (state.remaining < 5 * 60_000L) PriveraTheme.colors.attention
                            else MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.padding(horizontal = PriveraTheme.spacing.m),
                        )
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).consumeWindowInsets(inner).imePadding()) {
            // The number row appears only while solving and on the results; the intro, grading and
            // empty pages have none.
            if (state.phase == Phase.Solving || state.phase == Phase.Results) NumberRow(state, onIntent)
            // weight(1f) gives the passage all the height the number row and the panel leave over.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Choose links come from tapping an option in the passage and become a Choose
                // intent, Article links open that article, and any other link is ignored.
                document?.let { html ->
                    ArticleBodyView(
                        html = html,
                        modifier = Modifier.fillMaxSize(),
                        onLink = { link ->
                            when (link) {
                                is DocumentLink.Choose -> onIntent(Intent.Choose(link.option))
                                is DocumentLink.Article -> navController.navigate(ArticleRoute(link.id))
                                else -> Unit
                            }
                        },
                        onLoadingChange = { bodyLoading = it },
                        onBack = { navController.popBackStack() },
                    )
                }
                // The cover hides the body while no document exists or the view is still loading;
                // on the Empty page it is a plain surface with no spinner.
                if (document == null || bodyLoading) {
                    Box(
                        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface),
                        contentAlignment = Alignment.Center,
                    ) { if (state.phase != Phase.Empty) CircularProgressIndicator() }
                }
            }
            // Always placed below the passage; it draws nothing while loading.
            VariantPanel(state, onIntent, onExit = { navController.popBackStack() })
        }
    }
}

/** The task numbers in a row: the current one inverted, answered ones filled. */
@Composable
private fun NumberRow(state: State, onIntent: (Intent) -> Unit) {
    val tasks = state.tasks
    val scheme = MaterialTheme.colorScheme
    val content = NumberRowItemContent(
        tasks,
        state,
        scheme,
        PriveraTheme.colors.subject(state.format?.subject.orEmpty()),
        PriveraTheme.colors,
    ) { onIntent(Intent.Go(it)) }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = PriveraTheme.spacing.gutter, vertical = PriveraTheme.spacing.s),
        horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs),
    ) {
        // Items are keyed by task number, so each keeps its identity when the list changes;
        // content and content type come from helpers built over the same tasks list.
        items(
            count = tasks.size,
            key = NumberRowItemKey({ _, task -> task.number }, tasks),
            contentType = NumberRowContentType(tasks),
        ) { index -> content(this, index) }
    }
}

/** The passage shown for the phase; null while there is nothing to show. */
private fun variantBody(state: State): String? {
    val format = state.format
    val task = state.current
    // Loading gives null, which leaves the cover up; Solving and Grading also give null when there
    // is no current task.
    return when (state.phase) {
        Phase.Loading -> null
        Phase.Empty -> "<p>Заданий для этого варианта пока нет.</p>"
        Phase.Intro -> format?.let(VariantHtml::intro)
        // The stored answer is passed along with the item, so the task page is built with what was
        // already entered.
        Phase.Solving -> task?.let { VariantHtml.task(it.item, it.answer) }
        // Grading shows the question revealed, with no answer marked and no theory, as the
        // reference for self-grading.
        Phase.Grading -> task?.let { QuizHtml.question(it.item, answered = null, showTheory = false, revealed = true) }
        // With a format, Results shows a single task when reviewing one, otherwise the summary
        // table.
        Phase.Results -> if (format == null) null else if (state.reviewing && task != null) {
            // Points are looked up by position, and a missing entry counts as 0.
            val points = state.points.getOrElse(state.index) { 0 }
            val max = format.task(task.number)?.points ?: 0
            val solution = task.item.question.kind == QuestionKind.SOLUTION
            when {
                // A solution task that was never graded shows the full question with theory plus a
                // note that it has no grade.
                solution && task.grade == null ->
                    QuizHtml.question(task.item, answered = null, showTheory = true, revealed = true) + VariantHtml.ungraded()
                else -> {
                    // A solution's grade is shown as its given answer; the null-grade case was
                    // handled above, so the grade is set here.
                    val given = if (solution) task.grade.toString() else task.answer.orEmpty()
                    // Marked right only at full points; a non-solution task left unanswered is
                    // marked skipped.
                    val answered = QuizContract.Phase.Answered(given, points == max, skipped = !solution && !task.answered)
                    // The partial note goes only to non-solution tasks with some but not all
                    // points: 1 of 2 gets it, 0 of 2 and 2 of 2 do not.
                    QuizHtml.question(task.item, answered, showTheory = true) +
                        (if (!solution && points in 1 until max) VariantHtml.partial(points, max) else "")
                }
            }
        } else {
            // One row per task in list order, so row i pairs with points[i].
            val rows = state.tasks.mapIndexed { i, t ->
                val solution = t.item.question.kind == QuestionKind.SOLUTION
                // A solution row shows its grade as the given answer and a criteria notice as the
                // right one; other rows show the typed answer and the first accepted answer, or
                // empty text if there is none.
                VariantHtml.Row(
                    number = t.number,
                    given = if (solution) t.grade?.let { "оценка $it" } else t.answer,
                    right = if (solution) "по критериям" else t.item.question.answers.firstOrNull().orEmpty(),
                    points = state.points.getOrElse(i) { 0 },
                    max = format.task(t.number)?.points ?: 0,
                )
            }
            // Whole minutes, rounded down, from start to finish, or to now while no finish time is
            // set: 5 399 999 ms elapsed gives 89.
            val minutes = (((state.finishedAt ?: state.now) - state.startedAt) / 60_000L).toInt()
            VariantHtml.results(
                format,
                rows,
                minutes,
                VariantHistoryText.comparison(state.previous, state.scored, format.max, state.finishedAt),
            )
        }
    }
}

/** The actions beneath the passage, by phase. */
@Composable
private fun VariantPanel(state: State, onIntent: (Intent) -> Unit, onExit: () -> Unit) {
    val spacing = PriveraTheme.spacing
    // Returns before the divider, so nothing at all is drawn under the passage while loading.
    if (state.phase == Phase.Loading) return
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
        HorizontalDivider(color = PriveraTheme.colors.hairline)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = spacing.gutter, vertical = spacing.l),
            verticalArrangement = Arrangement.spacedBy(spacing.m),
        ) {
            when (state.phase) {
                // Unreachable after the early return, but the when must cover every phase.
                Phase.Loading -> Unit
                Phase.Empty -> WideButton("Назад", onExit)
                Phase.Intro -> Intro(state, onIntent)
                Phase.Solving -> Solving(state, onIntent)
                Phase.Grading -> state.current?.let { task ->
                    Hint("Задание ${task.number}: сколько баллов дали бы по критериям?")
                    // The grade is sent with the current index, so it lands on the task on screen;
                    // the range of buttons comes from state.maxGrade for that task.
                    GradeButtons(state.maxGrade(task)) { onIntent(Intent.Grade(state.index, it)) }
                    TextButton(onClick = { onIntent(Intent.SkipGrading) }) { Text("Не оценивать — 0 баллов") }
                }
                // While one task is under review the button leads back to the totals; otherwise it
                // sends Done.
                Phase.Results ->
                    if (state.reviewing) WideButton("К итогам") { onIntent(Intent.CloseReview) }
                    else WideButton("Готово") { onIntent(Intent.Done) }
            }
        }
    }
}

/**
 * Start page actions: the last score if there is one, the prompt about another unfinished variant,
 * and the start button, which stays disabled while that other variant exists.
 */
@Composable
private fun Intro(state: State, onIntent: (Intent) -> Unit) {
    val other = state.otherActive
    state.previous?.let { Hint("Прошлый вариант — ${it.points} из ${it.max}") }
    if (other != null) {
        // Only one variant runs at a time: the other one has to be given up first.
        if (state.confirmAbandon) {
            // Second step: Abandon is sent only from here, and Отмена sends CancelAbandon instead.
            Hint("Бросить вариант ${other.title}? Его ответы пропадут.")
            Row(horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s)) {
                Button(onClick = { onIntent(Intent.Abandon) }) { Text("Бросить") }
                TextButton(onClick = { onIntent(Intent.CancelAbandon) }) { Text("Отмена") }
            }
        } else {
            Hint("Не закончен вариант ${other.title}.")
            // The first step only asks for confirmation.
            OutlinedButton(onClick = { onIntent(Intent.ConfirmAbandon) }) { Text("Бросить его") }
        }
    }
    Button(
        onClick = { onIntent(Intent.Start) },
        enabled = other == null,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) { Text("Начать вариант") }
}

/**
 * Actions while solving: the answer input for the task kind, previous and next, and finish; a
 * pending finish confirmation replaces all of them.
 */
@Composable
private fun Solving(state: State, onIntent: (Intent) -> Unit) {
    // Nothing is drawn without a current task, which also covers an empty task list.
    val task = state.current ?: return
    val spacing = PriveraTheme.spacing
    val confirm = state.confirmFinish
    // confirmFinish holds the count of unanswered tasks; the early return below hides the input
    // and navigation while the question is open.
    if (confirm != null) {
        Hint("Без ответа $confirm ${VariantHtml.tasksWord(confirm)}. Завершить вариант?")
        Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
            Button(onClick = { onIntent(Intent.ConfirmFinish) }) { Text("Завершить") }
            TextButton(onClick = { onIntent(Intent.CancelFinish) }) { Text("Вернуться") }
        }
        return
    }
    when (val kind = task.item.question.kind) {
        QuestionKind.SINGLE -> Hint("Нажмите на верный вариант")
        QuestionKind.SOLUTION -> Hint("Решите на черновике — оценка после завершения")
        else -> {
            // Kept per task, so moving to another task starts from its own saved answer.
            var typed by remember(state.index, task.number) { mutableStateOf(task.answer.orEmpty()) }
            // Each edit is first filtered by AnswerInput.accept for the task kind, and the
            // filtered text is both kept locally and sent as Answer, so the field and the store
            // hold the same value.
            OutlinedTextField(
                value = typed,
                onValueChange = { raw ->
                    typed = AnswerInput.accept(kind, raw)
                    onIntent(Intent.Answer(typed))
                },
                label = { Text("Ответ") },
                singleLine = true,
                textStyle = PriveraTheme.text.mono,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(spacing.s), verticalAlignment = Alignment.CenterVertically) {
        // Назад is disabled on the first task and Дальше on the last, so Prev and Next are never
        // sent past the ends.
        OutlinedButton(onClick = { onIntent(Intent.Prev) }, enabled = state.index > 0) { Text("Назад") }
        OutlinedButton(onClick = { onIntent(Intent.Next) }, enabled = state.index < state.tasks.lastIndex) { Text("Дальше") }
        // A weighted spacer pushes the finish button to the right edge.
        Box(Modifier.weight(1f))
        Button(onClick = { onIntent(Intent.Finish) }) { Text("Завершить") }
    }
}

@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun WideButton(label: String, onClick: () -> Unit) {
    // A minimum height of 48 dp keeps the touch target at the Material minimum size.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(label) }
}

/** Time left as "1:05:09" or "05:09"; a second that has begun counts whole. */
internal fun clockText(millis: Long): String {
    // Rounds up to whole seconds and clamps negatives to zero: 309 001 ms becomes 310 s, shown as
    // 05:10, and -5 ms shows 00:00.
    val total = (millis.coerceAtLeast(0L) + 999L) / 1000L
    // total % 3600 removes whole hours first, so this is the minute within the hour.
    val minutes = (total % 3600 / 60).toString().padStart(2, '0')
    val seconds = (total % 60).toString().padStart(2, '0')
    // Hours appear only from one hour on and are not padded: 3 909 000 ms gives 3909 s, shown as
    // 1:05:09.
    return if (total >= 3600) "${total / 3600}:$minutes:$seconds" else "$minutes:$seconds"
}
