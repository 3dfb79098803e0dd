package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.ExamLabel
import com.mitafen.privera.core.model.ExamTask
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.navigation.PlanRoute
import com.mitafen.privera.navigation.QuizRoute
import com.mitafen.privera.navigation.SubjectRoute
import com.mitafen.privera.navigation.VariantRoute

// Exam-specific list items: class selector, daily plan, task forecast and variant entry.
private fun LazyListScope.examContent(
    route: SubjectRoute,
    state: SubjectContract.State,
    navController: NavController,
    onSelectExam: (String) -> Unit,
) {
    item {
        Column {
            SectionLabel(
                if (state.selectedExam == "ВПР") "Выберите класс" else "Класс",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s), verticalAlignment = Alignment.Top) {
                state.vprExams.forEach { exam ->
                    val label = ExamLabel.vprClass(exam)
                    val selected = state.selectedExam == exam
                    // Keyed on the callback and exam so each chip keeps the same click lambda
                    // across recompositions.
                    val onClick = remember(onSelectExam, exam) { { onSelectExam(exam) } }
                    ExamChip(label, selected, onClick)
                }
            }
        }
    }
    item {
        // Keyed on the whole state, so any state change rebuilds this lambda; the route it builds
        // uses the exam selected when the lambda was made.
        val onClick = remember(navController, route, state) { { navController.navigate(PlanRoute(route.subject, state.selectedExam)) } }
        // The plan lookup is null when the selected exam has no plan entry.
        PlanEntry(route.subject, state.selectedExam, state.plans[state.selectedExam], onClick)
    }
    item {
        val onTaskClick = remember(navController, route) {
            { task: ExamTask ->
                navController.navigate(QuizRoute(subject = route.subject, topic = task.label.raw))
            }
        }
        ForecastCard(route.subject, state.selectedExam, state.tasksOfSelectedExam, onTaskClick)
    }
    item {
        // Keyed only on navController because VariantEntry passes subject and exam at click time,
        // so changing the selected exam needs no new lambda.
        val onClick = remember(navController) {
            { subject: String, exam: String -> navController.navigate(VariantRoute(subject, exam)) }
        }
        VariantEntry(route.subject, state.selectedExam, onClick)
    }
}
