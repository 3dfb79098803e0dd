package com.mitafen.privera.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.infovolume.presentation.InfoVolumeScreen
import com.mitafen.privera.feature.infovolume.presentation.InfoVolumeStore
import com.mitafen.privera.feature.stats.presentation.StatsScreen
import com.mitafen.privera.feature.stats.presentation.StatsStore
import com.mitafen.privera.feature.subnet.presentation.SubnetScreen
import com.mitafen.privera.feature.subnet.presentation.SubnetStore

// Composable destinations that read their route from the back stack entry,
// obtain their store, and show their screen.

@Composable
private fun StatsDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // toRoute decodes this entry's saved arguments into the typed route, so the screen gets the
    // values it was navigated with.
    val route = entry.toRoute<StatsRoute>()
    val store = rememberStore<StatsStore>()
    StatsScreen(route, store = store, navController = navController)
}

/**
 * Same shape as StatsDestination. The type given to toRoute and to rememberStore must stay paired
 * with this screen, since each destination reads only its own route and store.
 */
@Composable
private fun InfoVolumeDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<InfoVolumeRoute>()
    val store = rememberStore<InfoVolumeStore>()
    InfoVolumeScreen(route, store = store, navController = navController)
}

@Composable
private fun SubnetDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<SubnetRoute>()
    val store = rememberStore<SubnetStore>()
    SubnetScreen(route, store = store, navController = navController)
}
