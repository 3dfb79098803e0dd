package com.mitafen.privera.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.analysis.presentation.AnalysisScreen
import com.mitafen.privera.feature.analysis.presentation.AnalysisStore
import com.mitafen.privera.feature.intervals.presentation.IntervalsScreen
import com.mitafen.privera.feature.intervals.presentation.IntervalsStore
import com.mitafen.privera.feature.triangle.presentation.TriangleScreen
import com.mitafen.privera.feature.triangle.presentation.TriangleStore

// Each destination obtains its store and shows its screen with the navigation controller.
@Suppress("ViewModelForwarding") // Store instances are passed to child composables
@Composable
fun AppNavHost(
    navController: NavHostController,
) {
    NavHost(
        navController = navController,
        startDestination = TriangleRoute,
    ) {
        // Each route type is registered once here; navigating to a route type not registered
        // throws at runtime.
        composable<TriangleRoute> {
            // Inside composable, this is the AnimatedContentScope for the transition and it is
            // this destination's back stack entry.
            triangleDestination(navController, this, it)
        }

        composable<IntervalsRoute> {
            intervalsDestination(navController, this, it)
        }

        composable<AnalysisRoute> {
            analysisDestination(navController, this, it)
        }
    }
}

@Composable
private fun triangleDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val store = rememberStore<TriangleStore>()
    TriangleScreen(store, navController)
}

@Composable
private fun intervalsDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val store = rememberStore<IntervalsStore>()
    IntervalsScreen(store, navController)
}

@Composable
private fun analysisDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Decodes the typed AnalysisRoute arguments from this back stack entry; this works because the
    // destination was registered with composable<AnalysisRoute>.
    val route = entry.toRoute<AnalysisRoute>()
    val store = rememberStore<AnalysisStore>()
    AnalysisScreen(route, store, navController)
}
