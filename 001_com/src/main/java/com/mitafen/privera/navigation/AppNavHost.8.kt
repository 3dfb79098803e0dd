package com.mitafen.privera.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.mvi.rememberSavedStore
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.molar.presentation.MolarScreen
import com.mitafen.privera.feature.molar.presentation.MolarStore
import com.mitafen.privera.feature.periodic.presentation.PeriodicQuizScreen
import com.mitafen.privera.feature.periodic.presentation.PeriodicQuizStore
import com.mitafen.privera.feature.periodic.presentation.PeriodicScreen
import com.mitafen.privera.feature.periodic.presentation.PeriodicStore
import org.koin.core.parameter.parametersOf

// Composable destinations for the molar, periodic and periodic quiz screens,
// each resolving its store from Koin.
@Composable
fun AppNavHost(
    navController: NavHostController,
    startDestination: String,
    modifier: Modifier = Modifier,
) {
    // startDestination has to be one of the routes registered in this graph, or NavHost fails when
    // it builds.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
    ) {
        composable(Route.MOLAR) {
            // MolarStore is resolved without a saved slot or Koin parameters.
            MolarScreen(rememberStore<MolarStore>(), navController)
        }

        // The saved slot is handed to the store as its Koin parameter.
        composable(Route.PERIODIC) {
            // remember keeps one instance of the parameter lambda, so rememberSavedStore receives
            // the same factory on every recomposition instead of a fresh lambda each time.
            PeriodicScreen(
                rememberSavedStore<PeriodicStore>(remember { { slot: SavedSlot -> parametersOf(slot) } }),
                navController,
            )
        }

        composable(Route.PERIODIC_QUIZ) {
            // Same remembered slot-to-parameters lambda as the periodic screen, for the quiz
            // store.
            PeriodicQuizScreen(
                rememberSavedStore<PeriodicQuizStore>(remember { { slot: SavedSlot -> parametersOf(slot) } }),
                navController,
            )
        }
    }
}
