package com.mitafen.privera.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.circuit.presentation.CircuitScreen
import com.mitafen.privera.feature.circuit.presentation.CircuitStore
import com.mitafen.privera.feature.punnett.presentation.PunnettScreen
import com.mitafen.privera.feature.punnett.presentation.PunnettStore
import com.mitafen.privera.feature.truth.presentation.TruthScreen
import com.mitafen.privera.feature.truth.presentation.TruthStore

// Each destination gets its store from Koin, held in a StoreHolder view model
// scoped to the current back stack entry.
@Composable
private fun AnimatedContentScope.circuitDestination(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // Decodes CircuitRoute from this entry's arguments, so this destination must only be
    // registered under CircuitRoute. The route is read before the store so the screen gets both.
    val route = entry.toRoute<CircuitRoute>()
    val store = rememberStore<CircuitStore>()
    CircuitScreen(route, store, navController)
}

@Composable
private fun AnimatedContentScope.punnettDestination(
    navController: NavHostController,
    it: NavBackStackEntry,
) {
    // The Punnett screen reads no route arguments, so only the store and controller are passed.
    val store = rememberStore<PunnettStore>()
    PunnettScreen(store, navController)
}

@Composable
private fun AnimatedContentScope.truthDestination(
    navController: NavHostController,
    it: NavBackStackEntry,
) {
    // The Truth screen likewise takes no route arguments.
    val store = rememberStore<TruthStore>()
    TruthScreen(store, navController)
}
