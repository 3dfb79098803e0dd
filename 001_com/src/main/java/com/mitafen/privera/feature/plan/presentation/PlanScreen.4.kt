package com.mitafen.privera.feature.plan.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.NotebookHeader

/**
 * Экран плана подготовки — герой предмета, заполнение формы и готовый план.
 */
@Composable
fun PlanScreen(store: PlanStore, navController: NavController) {
    val state by store.state.collectAsState()
    val s = ArchitectTheme.spacing

    val subject = graphFor(ExamRegistry.byId(state.examId))
    // Falls back to the mathematics palette when the subject has no colors.
    val accent = subject.colors?.light
        ?: lightSubjectColors(Subject.MATHEMATICS)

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
    BackButton(onClick = { navController.popBackStack() })
}

@Composable
private fun HeaderContent(accent: SubjectColors, state: PlanContract.State, navController: NavController) {
    // Blank parts are dropped, so an empty exam gives just the subject title with no stray " · ".
    val subtitle = listOf(state.subjectTitle, state.exam).filter(String::isNotEmpty).joinToString(" · ")

    NotebookHeader(
        title = "План подготовки",
        subtitle = subtitle,
        accent = accent.content,
        leading = { BackAction(navController) },
    )
}

@Composable
private fun PlanContent(spacing: PriveraSpacing, store: PlanStore, navController: NavController, state: PlanContract.State, padding: PaddingValues) {
    // Scaffold padding comes before verticalScroll so the bars' insets stay fixed, while the
    // gutter padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.gutter, vertical = spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Caps content at 560dp on wide screens; the column's centering keeps it in the middle.
        val contentMod = Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()

        // Copied to a local so the else branch can use it as non-null; smart cast cannot apply to
        // state.daily directly.
        val daily = state.daily
        // Branch order matters: loading hides everything, a missing format beats the form, and the
        // plan shows only when not editing and a daily plan exists.
        when {
            // Пока идёт загрузка, тело экрана пустое.
            state.loading -> Unit
            state.format == null -> Text(
                text = "Формата этого экзамена в приложении нет.",
                modifier = contentMod,
                style = MaterialTheme.typography.bodyMedium,
            )
            state.editing || daily == null -> Form(
                state = state,
                modifier = contentMod,
                onIntent = remember(store) { store::onIntent },
            )
            else -> Plan(
                state = state,
                daily = daily,
                modifier = contentMod,
                onIntent = remember(store) { store::onIntent },
                onOpen = remember(navController) { { route -> navController.navigate(route) } },
            )
        }
    }
}
