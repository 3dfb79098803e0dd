package com.mitafen.privera.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.library.presentation.LibraryScreen
import com.mitafen.privera.feature.library.presentation.LibraryStore
import com.mitafen.privera.feature.search.presentation.SearchScreen
import com.mitafen.privera.feature.search.presentation.SearchStore
import com.mitafen.privera.feature.settings.presentation.SettingsScreen
import com.mitafen.privera.feature.settings.presentation.SettingsStore
import com.mitafen.privera.feature.support.presentation.SupportScreen
import com.mitafen.privera.feature.support.presentation.SupportStore

// Composable destinations for the search, library, settings and support screens.
// Each one obtains its store from Koin and hands the nav controller to the screen.

@Composable
private fun SearchDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // The store is looked up here by type, so SearchScreen only receives a ready store plus the
    // nav controller it navigates with.
    val store = rememberStore<SearchStore>()
    SearchScreen(store, navController)
}

/**
 * Same shape as SearchDestination, so all four destinations can be wired the same way.
 */
@Composable
private fun LibraryDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // Typed lookup; passing the wrong store type here will not compile against LibraryScreen.
    val store = rememberStore<LibraryStore>()
    LibraryScreen(store, navController)
}

@Composable
private fun SettingsDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // Same pattern as the other destinations: store first, then the screen.
    val store = rememberStore<SettingsStore>()
    SettingsScreen(store, navController)
}

@Composable
private fun SupportDestination(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val store = rememberStore<SupportStore>()
    SupportScreen(store, navController)
}
