package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mitafen.privera.core.model.QuestionGroup
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.feature.quiz.presentation.QuizHtml
import com.mitafen.privera.feature.variant.presentation.VariantEntry
import com.mitafen.privera.feature.variant.presentation.VariantHistoryEntry
import com.mitafen.privera.navigation.QuizRoute
import com.mitafen.privera.navigation.SubjectRoute
import com.mitafen.privera.navigation.VariantHistoryRoute
import com.mitafen.privera.navigation.VariantRoute

/** Пункт списка: ввод кода варианта текущего экзамена. */
private fun LazyListScope.variantEntryItem(
    route: SubjectRoute,
    state: SubjectContract.State,
    navController: NavController,
) {
    item {
        val subjectId = route.subject
        val exam = state.selectedExam
        VariantEntry(
            subject = subjectId,
            exam = exam,
            onStart = { navController.navigate(VariantRoute(route.subject, state.selectedExam)) },
            onOpened = { s, e -> openVariantEntry(navController, s, e) },
        )
    }
}

/** Пункт списка: история прохождений вариантов текущего экзамена. */
private fun LazyListScope.variantHistoryItem(
    route: SubjectRoute,
    state: SubjectContract.State,
    navController: NavController,
) {
    item {
        val subjectId = route.subject
        val exam = state.selectedExam
        VariantHistoryEntry(
            subject = subjectId,
            exam = exam,
            onClick = { navController.navigate(VariantHistoryRoute(route.subject, state.selectedExam)) },
        )
    }
}

/** Строки задач выбранного экзамена: название, число вопросов и доля верных ответов. */
@Composable
private fun ColumnScope.taskRows(
    state: SubjectContract.State,
    navController: NavController,
    route: SubjectRoute,
) {
    // A divider goes only between rows, never before the first. An empty task list draws nothing
    // inside the card.
    state.tasksOfSelectedExam.forEachIndexed { idx, task ->
        if (idx > 0) GroupDivider()
        // The word after the number is chosen for task.total, so it follows the count.
        val count = "${task.total} ${QuizHtml.questionsWord(task.total)}"
        // Integer division truncates the share, so 2 correct of 3 answered shows "66 %". The
        // answered == 0 branch avoids dividing by zero and shows only the count.
        NavRow(
            title = task.label.title,
            subtitle = if (task.answered == 0) count
            else "$count, верно ${task.correct * 100 / task.answered} %",
            exam = task.label.exam,
            onClick = {
                navController.navigate(QuizRoute(subject = route.subject, raw = task.label.raw))
            },
        )
    }
}

/** Пункт списка: карточка с задачами выбранного экзамена. */
private fun LazyListScope.tasksItem(
    state: SubjectContract.State,
    navController: NavController,
    route: SubjectRoute,
) {
    item {
        CardGroup {
            // taskRows extends ColumnScope, so it can only be called inside a content lambda that
            // provides that scope, as CardGroup's does here.
            taskRows(state, navController, route)
        }
    }
}

/** Подпись чипа выбора экзамена, выровненная по центру. */
@Composable
private fun examChipLabel(label: String) {
    // The minimum width keeps one-character labels from shrinking the chip, and centring keeps
    // them in the middle of that width.
    Text(label, modifier = Modifier.widthIn(min = 16.dp), textAlign = TextAlign.Center)
}

/** Строки группы: название темы и счётчик/самопроверка, переход по тапу. */
@Composable
private fun ColumnScope.groupRows(
    groups: List<QuestionGroup>,
    word: (Int) -> String,
    onOpen: (QuestionGroup) -> Unit,
) {
    groups.forEachIndexed { idx, group ->
        if (idx > 0) GroupDivider()
        val count = "${group.count} ${word(group.count)}"
        // A group with an articleId is labelled as a self-check. Either way the subtitle starts
        // from the same count text.
        NavRow(
            title = group.title,
            subtitle = if (group.articleId != null) "самопроверка — $count" else count,
            onClick = { onOpen(group) },
        )
    }
}
