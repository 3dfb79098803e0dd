package com.mitafen.privera.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.mvi.rememberSavedStore
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.article.presentation.ArticleScreen
import com.mitafen.privera.feature.article.presentation.ArticleStore
import com.mitafen.privera.feature.catalog.presentation.ArticleListScreen
import com.mitafen.privera.feature.catalog.presentation.CatalogStore
import com.mitafen.privera.feature.quiz.presentation.QuizScreen
import com.mitafen.privera.feature.quiz.presentation.QuizStore
import org.koin.core.parameter.parametersOf

// Composable destination builders that the navigation graph uses for the
// article list, article and quiz screens. Each one reads its route from the
// back stack entry, obtains its store and shows its screen.

@Composable
private fun ArticleListEntry(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<ArticleListRoute>()
    // CatalogStore gets no route parameters; the route goes straight to the screen instead.
    val store = rememberStore<CatalogStore>()
    ArticleListScreen(route = route, store = store, navController = navController)
}

@Composable
private fun ArticleEntry(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<ArticleRoute>()
    // The provider lambda is remembered per route, so recompositions reuse one instance and only a
    // different route creates a new one carrying its articleId.
    val store = rememberStore<ArticleStore>(remember(route) { { parametersOf(route.articleId) } })
    ArticleScreen(store = store, navController = navController)
}

@Composable
private fun QuizEntry(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<QuizRoute>()
    // Keyed on the route like the article entry, but this lambda also receives the SavedSlot from
    // rememberSavedStore and passes it to QuizStore after the route's source.
    val store = rememberSavedStore<QuizStore>(remember(route) {
        { slot: SavedSlot -> parametersOf(route.source(), slot) }
    })
    QuizScreen(store = store, navController = navController)
}
