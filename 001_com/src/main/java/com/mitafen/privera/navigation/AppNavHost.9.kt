package com.mitafen.privera.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.ionic.presentation.IonicScreen
import com.mitafen.privera.feature.ionic.presentation.IonicStore
import com.mitafen.privera.feature.reaction.presentation.ReactionScreen
import com.mitafen.privera.feature.reaction.presentation.ReactionStore
import com.mitafen.privera.feature.redox.presentation.RedoxScreen
import com.mitafen.privera.feature.redox.presentation.RedoxStore

/**
 * Hosts the navigation graph for the application.
 *
 * Each destination obtains its store via [rememberStore], which resolves it from Koin
 * inside a view model owned by the current view model store owner, and hands it
 * together with [navController] to its screen.
 *
 * @param navController The [NavHostController] managing navigation state.
 */
@Composable
fun AppNavHost(navController: NavHostController) {
    // ReactionRoute is the start destination, so it stays at the bottom of the back stack and
    // pressing back there leaves the graph.
    NavHost(navController = navController, startDestination = ReactionRoute) {

        composable<ReactionRoute> {
            // Inside a destination the current view model store owner is this back stack entry, so
            // the store survives recomposition and configuration changes and is cleared when the
            // entry is popped.
            val store: ReactionStore = rememberStore()
            ReactionScreen(
                store = store,
                navController = navController,
            )
        }

        composable<RedoxRoute> {
            val store: RedoxStore = rememberStore()
            RedoxScreen(
                store = store,
                navController = navController,
            )
        }

        composable<IonicRoute> {
            val store: IonicStore = rememberStore()
            IonicScreen(
                store = store,
                navController = navController,
            )
        }
    }
}
