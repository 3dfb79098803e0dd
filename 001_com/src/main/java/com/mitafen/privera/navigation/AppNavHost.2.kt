package com.mitafen.privera.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.mvi.rememberSavedStore
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.catalog.presentation.CatalogStore
import com.mitafen.privera.feature.catalog.presentation.HomeScreen
import com.mitafen.privera.feature.catalog.presentation.SubjectScreen
import com.mitafen.privera.feature.catalog.presentation.SubjectStore
import com.mitafen.privera.feature.startup.presentation.StartupScreen
import com.mitafen.privera.feature.startup.presentation.StartupStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

// Composable destinations of the app's nav graph: the startup, catalog and subject screens.

@Composable
private fun startupDestination(
    started: MutableState<Boolean>,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val store = rememberStore<StartupStore>()
    // The started flag itself, not its current value, goes to navigateToCatalog, so that call can
    // read or set it when startup leaves for the catalog.
    StartupScreen(
        store = store,
        onNavigateToCatalog = { navigateToCatalog(navController, started) },
    )
}

@Composable
private fun catalogDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Unlike the subject store, this one is created without Koin parameters or a saved slot.
    val store = rememberStore<CatalogStore>()
    HomeScreen(store = store, navController = navController)
}

// Koin parameters for the subject store: its saved slot.
private fun subjectParameters(slot: SavedSlot): ParametersHolder = parametersOf(slot)

@Composable
private fun subjectDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Typed SubjectRoute decoded from this back-stack entry's arguments and passed to the screen
    // alongside the store.
    val route = entry.toRoute<SubjectRoute>()
    // The slot handed to this lambda reaches SubjectStore's Koin definition as its only parameter,
    // through subjectParameters.
    val store = rememberSavedStore<SubjectStore>(
        parameters = { slot -> subjectParameters(slot) },
    )
    SubjectScreen(
        route,
        store = store,
        navController = navController,
    )
}
