package com.mitafen.privera.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.credit.presentation.CreditScreen
import com.mitafen.privera.feature.credit.presentation.CreditStore
import com.mitafen.privera.feature.fano.presentation.FanoScreen
import com.mitafen.privera.feature.fano.presentation.FanoStore
import com.mitafen.privera.feature.progression.presentation.ProgressionScreen
import com.mitafen.privera.feature.progression.presentation.ProgressionStore

// Composable destinations of the navigation host for the Fano, Credit and
// Progression routes. Each one reads its route from the back stack entry,
// obtains its store through a StoreHolder view model and shows the matching screen.

@Composable
private fun FanoDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The declared type picks what toRoute decodes; it rebuilds the route from this entry's
    // arguments, so it must match the route type this entry was created for.
    val route: FanoRoute = entry.toRoute()
    val store: FanoStore = rememberStore<FanoStore>()
    // Navigation away from Fano happens inside FanoScreen through the passed controller; this
    // destination never navigates itself.
    FanoScreen(route = route, store = store, navController = navController)
}

@Composable
private fun CreditDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The same rule applies here: CreditRoute must match this entry's route type.
    val route: CreditRoute = entry.toRoute()
    val store: CreditStore = rememberStore<CreditStore>()
    CreditScreen(route = route, store = store, navController = navController)
}

@Composable
private fun ProgressionDestination(navController: NavHostController, animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route: ProgressionRoute = entry.toRoute()
    val store: ProgressionStore = rememberStore<ProgressionStore>()
    ProgressionScreen(route = route, store = store, navController = navController)
}
