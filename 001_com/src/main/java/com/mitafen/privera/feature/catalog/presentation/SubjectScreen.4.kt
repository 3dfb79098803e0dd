package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.toRoute
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.Subject
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.EntryCard
import com.mitafen.privera.designsystem.components.GlyphBadge
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.feature.quiz.presentation.QuizHtml
import com.mitafen.privera.navigation.ArticleListRoute
import com.mitafen.privera.navigation.SubjectRoute
import org.koin.androidx.compose.koinViewModel

@Composable
fun SubjectScreen(navController: NavController) {
    // getBackStackEntry throws if no SubjectRoute entry is on the back stack, so this screen must
    // only be shown from that destination.
    val backStackEntry = remember(navController) {
        navController.getBackStackEntry<SubjectRoute>()
    }
    // The store is scoped to the SubjectRoute back-stack entry, so it survives recomposition and
    // is cleared when that entry is popped.
    val store = koinViewModel<SubjectStore>(viewModelStoreOwner = backStackEntry)
    val state by store.state.collectAsStateWithLifecycle()
    val route = remember(backStackEntry) {
        backStackEntry.toRoute<SubjectRoute>()
    }

    // Literature titles omit the edition title.
    val title = when (route.subject) {
        Subject.LITERATURE -> route.subject.displayTitle
        else -> "${route.subject.displayTitle} ${route.subject.editionTitle}"
    }
    // Tab order defines the indices used by SegmentedTabs. Literature has no mistakes tab, and
    // only Literature and Russian have a by-section tab.
    val tabs = when (route.subject) {
        Subject.LITERATURE -> listOf(
            CatalogBrowseMode.BY_GRADE to "По классам",
            CatalogBrowseMode.BY_REVIEW to "На день",
            CatalogBrowseMode.BY_SECTION to "По темам",
        )
        Subject.RUSSIAN -> listOf(
            CatalogBrowseMode.BY_GRADE to "По классам",
            CatalogBrowseMode.BY_REVIEW to "На день",
            CatalogBrowseMode.BY_SECTION to "По темам",
            CatalogBrowseMode.MISTAKES to "Ошибки",
        )
        else -> listOf(
            CatalogBrowseMode.BY_GRADE to "По классам",
            CatalogBrowseMode.BY_REVIEW to "На день",
            CatalogBrowseMode.MISTAKES to "Ошибки",
        )
    }
    // This is -1 for subjects without a mistakes tab, and then no badge map is passed.
    val mistakesTab = tabs.indexOfFirst { (mode, _) -> mode == CatalogBrowseMode.MISTAKES }

    CatalogScreenScaffold(onBack = remember { { navController.popBackStack() } }, title = title) {
        item { TrustedNotice() }
        item { Spacer(Modifier.height(PriveraTheme.spacing.md)) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                if (state.showsReview) {
                    // When the review tab is already selected, the card drops its attention
                    // container colour.
                    val hasReview = state.mode == CatalogBrowseMode.BY_REVIEW
                    val reviewCount = state.reviewCount
                    EntryCard(
                        title = "Повторить сегодня",
                        subtitle = if (reviewCount > 0) {
                            "$reviewCount ${QuizHtml.questionsWord(reviewCount)}"
                        } else {
                            "На сегодня всё повторено."
                        },
                        outlook = ReviewText.ahead(state.reviewOutlook),
                        accentColor = PriveraTheme.colors.attention,
                        containerColor = if (hasReview) {
                            PriveraTheme.colors.card
                        } else {
                            PriveraTheme.colors.attentionContainer
                        },
                        onClick = remember(store) { { store.dispatch(SubjectContract.Intent.SetMode(CatalogBrowseMode.BY_REVIEW)) } },
                        icon = { Icon(Icons.Rounded.Refresh, contentDescription = null) },
                    )
                }
                SegmentedTabs(
                    tabs = tabs.map { (_, label) -> label },
                    selectedTabIndex = tabs.indexOfFirst { (mode, _) -> mode == state.mode },
                    onSelect = remember(store, tabs) { { index -> store.dispatch(SubjectContract.Intent.SetMode(tabs[index].first)) } },
                    badges = if (mistakesTab >= 0) mapOf(mistakesTab to state.mistakeCount)
                             else emptyMap(),
                )
            }
        }
        // Review and mistakes modes add no items below the tabs.
        if (state.mode == CatalogBrowseMode.BY_GRADE) {
            item { Spacer(Modifier.height(PriveraTheme.spacing.lg)) }
            item {
                GradeGrid(
                    grades = state.grades,
                    onOpen = remember(navController, route) { { grade -> navController.navigate(ArticleListRoute(route.subject, grade)) } },
                )
            }
        }
        if (state.mode == CatalogBrowseMode.BY_SECTION) {
            item { Spacer(Modifier.height(PriveraTheme.spacing.lg)) }
            item {
                val colors = SubjectColors.of(route.subject)
                CardGroup {
                    state.sections.forEachIndexed { index, section ->
                        if (index > 0) GroupDivider()
                        NavRow(
                            title = section.title,
                            onClick = remember(navController, route, section) {
                                { navController.navigate(ArticleListRoute(subject = route.subject, section = section.slug)) }
                            },
                            leading = {
                                GlyphBadge(
                                    glyph = sectionGlyph(route.subject, section.slug, section.title),
                                    subjectColors = colors,
                                    size = 48.dp,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
