package com.mitafen.privera.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.column.presentation.ColumnScreen
import com.mitafen.privera.feature.column.presentation.ColumnStore
import com.mitafen.privera.feature.quadratic.presentation.QuadraticScreen
import com.mitafen.privera.feature.quadratic.presentation.QuadraticStore
import com.mitafen.privera.feature.sync.presentation.SyncScreen
import com.mitafen.privera.feature.sync.presentation.SyncStore

// Composable destinations for the sync, column and quadratic screens: each obtains its
// store, reads the route where needed and renders the matching screen.

context(controller: NavHostController)
/**
 * The NavHostController comes from the calling context and is passed to each screen, so these
 * builders compile only where a controller is in scope.
 */
private fun NavGraphBuilder.SyncDestination() {
    composable<SyncRoute> { entry ->
        val store = rememberStore<SyncStore>()
        // Decodes the typed route from this back stack entry's arguments; SyncScreen receives only
        // its link.
        val route = entry.toRoute<SyncRoute>()
        SyncScreen(store, route.link, controller)
    }
}

context(controller: NavHostController)
private fun NavGraphBuilder.ColumnDestination() {
    composable<ColumnRoute> {
        val route = it.toRoute<ColumnRoute>()
        val store = rememberStore<ColumnStore>()
        // ColumnScreen gets the whole decoded route rather than single fields.
        ColumnScreen(route, store, controller)
    }
}

context(controller: NavHostController)
private fun NavGraphBuilder.QuadraticDestination() {
    // No route is decoded, so QuadraticScreen takes no navigation arguments.
    composable<QuadraticRoute> {
        val store = rememberStore<QuadraticStore>()
        QuadraticScreen(store, controller)
    }
}
