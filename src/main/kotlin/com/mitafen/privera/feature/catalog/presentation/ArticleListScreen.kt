/*
 * Shows the articles for one subject, grade and section, reading everything from a shared catalog
 * store whose state flow is collected with lifecycle awareness. When the route changes, the screen
 * asks the store to load that route's articles, then builds the header title and the
 * neighbouring-grade buttons from the store's sections and grades. Tapping an article row opens
 * that article. Tapping a grade button replaces the current list screen in the back stack. A
 * private row composable draws each article's number, title, optional summary and self-check
 * score.
 */
package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.ArticleBrief
import com.mitafen.privera.core.model.QuizSummary
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CellButton
import com.mitafen.privera.designsystem.components.Chevron
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.navigation.ArticleListRoute
import com.mitafen.privera.navigation.ArticleRoute

/**
 * Articles of a (subject, grade, section). Tapping a row opens the article.
 */
@Composable
fun ArticleListScreen(route: ArticleListRoute, store: CatalogStore, navController: NavController) {
    val state by store.state.collectAsStateWithLifecycle()
    val spacing   = PriveraTheme.spacing
    val subjectFg = PriveraTheme.colors.subject(route.subject).content

    // The effect is keyed on the whole route, so a new subject, grade or section dispatches a
    // fresh load, while recompositions with the same route do not reload.
    LaunchedEffect(route) {
        store.dispatch(CatalogContract.Intent.LoadArticles(route.subject, route.grade, route.section))
    }

    // With a section slug, the title is the matching section's title, or the raw slug if no loaded
    // section matches; without one, it is the grade number followed by a fixed label.
    val sectionTitle =
        if (route.section.isNotEmpty())
            state.sections.firstOrNull { it.slug == route.section }?.title ?: route.section
        else "${route.grade} класс"

    val gradeIdx = state.grades.indexOf(route.grade)
    // Adjacent grades in the store's order: with grades [5, 6, 7], grade 6 (index 1) gives [5, 7]
    // and grade 5 gives [6]. The list is empty when the grade is 0 or below, or when it is missing
    // from the list (indexOf returns -1).
    val neighbours: List<Int> = if (route.grade > 0 && gradeIdx >= 0) listOfNotNull(
        state.grades.getOrNull(gradeIdx - 1),
        state.grades.getOrNull(gradeIdx + 1),
    ) else emptyList()

    Scaffold(
        topBar = {
            NotebookHeader(
                title = sectionTitle,
                subtitle = state.subjectTitle.ifEmpty { null },
                color = subjectFg,
                navigationIcon = { BackButton(onClick = { navController.popBackStack() }) },
                actions = {
                    Row(
                        modifier = Modifier.padding(end = spacing.m),
                        horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                    ) {
                        neighbours.forEach { g ->
                            CellButton(text = g.toString(), onClick = {
                                navController.navigate(ArticleListRoute(route.subject, g)) {
                                    // Popping up to and including the list route keeps repeated
                                    // grade switches from stacking list screens. The new route
                                    // carries only the subject and grade.
                                    popUpTo(ArticleListRoute::class) { inclusive = true }
                                }
                            })
                        }
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(
                top = spacing.xs, bottom = spacing.xxl),
        ) {
            // Keys by article id keep each row's identity across reloads, and Compose's lazy lists
            // reject duplicate keys. The divider is drawn only between rows, never above the
            // first.
            itemsIndexed(state.articles, key = { _, a -> a.id }) { idx, article ->
                if (idx > 0) GroupDivider(Modifier.padding(horizontal = spacing.gutter))
                // Numbering is 1-based, and the quiz summary is looked up by article id, so it may
                // be null.
                ArticleRow(
                    number      = idx + 1,
                    article     = article,
                    summary     = state.summaries[article.id],
                    numberColor = subjectFg,
                    onClick     = { navController.navigate(ArticleRoute(article.id)) },
                )
            }
        }
    }
}

/**
 * The whole row is clickable, and the padding comes after clickable, so the tap area includes the
 * padding.
 */
@Composable
private fun ArticleRow(
    number: Int,
    article: ArticleBrief,
    summary: QuizSummary?,
    numberColor: Color,
    onClick: () -> Unit,
) {
    val spacing = PriveraTheme.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = spacing.gutter, vertical = spacing.l),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Pads to two digits inside a fixed 34dp column: 3 becomes "03", 12 stays "12", and 123 is
        // not cut.
        Text(
            text = number.toString().padStart(2, '0'),
            style = PriveraTheme.text.mono,
            color = numberColor,
            modifier = Modifier.width(34.dp).padding(top = 2.dp),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.xs),
        ) {
            Text(article.title, style = MaterialTheme.typography.titleMedium)
            if (article.summary.isNotBlank())
                Text(article.summary, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The score appears only after at least one answer, and it turns the success colour
            // only when correct equals total: 5 of 5 is success, 3 of 5 is muted.
            if (summary != null && summary.answered > 0)
                Text(
                    "Самопроверка: ${summary.correct} из ${summary.total}",
                    style = PriveraTheme.text.overline,
                    color = if (summary.correct == summary.total) PriveraTheme.colors.success
                            else PriveraTheme.colors.muted,
                )
        }
        // The same 2dp top offset as the number keeps the chevron level with it.
        Column(modifier = Modifier.padding(top = 2.dp)) { Chevron() }
    }
}
