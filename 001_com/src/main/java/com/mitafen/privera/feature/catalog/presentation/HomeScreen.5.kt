package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.Subject
import com.mitafen.privera.core.plan.PlanText
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.components.EntryCard
import com.mitafen.privera.navigation.ArticleRoute
import com.mitafen.privera.navigation.PlanRoute
import com.mitafen.privera.navigation.QuizRoute

// Home list item: daily plans, the review prompt and the last-read article (shown only when
// any of them is present), followed by the subject tiles.
@Composable
private fun LazyItemScope.HomeScreenItem(
  spacing: PriveraSpacing,
  stateDelegate: State<CatalogContract.State>,
  navController: NavController,
) {
  Column(verticalArrangement = Arrangement.spacedBy(spacing.section)) {
    // Without this check an empty inner Column would still take a slot, adding a spacing.section
    // gap above the subject tiles.
    if (stateDelegate.value.plans.isNotEmpty() || stateDelegate.value.reviewCount > 0 || stateDelegate.value.lastRead != null) {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        stateDelegate.value.plans.forEach { daily ->
          val plan = daily.plan
          val colors = PriveraTheme.colors.subject(plan.subject)
          // If the subject list has no entry for this slug, the raw slug is shown as the title.
          val title = stateDelegate.value.subjects.firstOrNull { it.slug == plan.subject }?.title ?: plan.subject
          // The click lambda is remembered per navController and plan, so it is rebuilt only when
          // either changes.
          EntryCard(
            "$title · ${plan.exam}",
            PlanText.countdown(daily.daysLeft),
            remember(navController, plan) { { navController.navigate(PlanRoute(plan.subject, plan.exam)) } },
            caption = PlanText.progress(daily),
            accent = colors.content,
          ) {
            planEntryContent(daily, colors)
          }
        }
        if (stateDelegate.value.reviewCount > 0) {
          // Shown only when reviewCount is positive, which matches one of the group's entry
          // conditions.
          ReviewCard(stateDelegate.value, remember(navController) { { navController.navigate(QuizRoute(review = true)) } })
        }
        stateDelegate.value.lastRead?.let { article ->
          val colors = PriveraTheme.colors.subject(article.subjectSlug)
          // An empty lastReadPlace is turned into null, so the card gets no caption instead of a
          // blank one.
          EntryCard(
            "Продолжить чтение",
            article.title,
            remember(navController, article) { { navController.navigate(ArticleRoute(article.id)) } },
            caption = stateDelegate.value.lastReadPlace.ifEmpty { null },
          ) {
            lastReadEntryContent(article, colors, stateDelegate)
          }
        }
      }
    }
    Column(verticalArrangement = Arrangement.spacedBy(spacing.m)) {
      SectionHeading("Предметы")
      // The remembered lambda keeps the tile callback the same object across recompositions.
      SubjectTiles(
        stateDelegate.value.subjects,
        stateDelegate.value.gradesBySubject,
        remember(navController) { { subject: Subject -> openSubject(navController, subject) } },
      )
    }
  }
}
