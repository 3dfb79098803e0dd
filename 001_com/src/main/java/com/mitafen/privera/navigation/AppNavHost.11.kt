package com.mitafen.privera.navigation

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.fractions.presentation.FractionsScreen
import com.mitafen.privera.feature.fractions.presentation.FractionsStore
import com.mitafen.privera.feature.trig.presentation.TrigScreen
import com.mitafen.privera.feature.trig.presentation.TrigStore
import com.mitafen.privera.feature.units.presentation.UnitsScreen
import com.mitafen.privera.feature.units.presentation.UnitsStore

// Each destination gets its store from Koin, kept in a StoreHolder view model
// keyed by the store's class name.
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun AppNavHost(
    navController: NavHostController,
) {
    // Wrapping the whole NavHost lets shared-element transitions span destination changes; moving
    // it inside one destination would limit them to that screen.
    SharedTransitionLayout {
        NavHost(
            navController = navController,
            modifier = Modifier.fillMaxSize(),
            startDestination = HomeRoute,
        ) {
            composable<TrigRoute> {
                // Inside a NavHost destination the local view model owner is its back stack entry,
                // so the store outlives recomposition and lasts while that entry stays on the back
                // stack.
                val store = rememberStore<TrigStore>()
                TrigScreen(
                    store,
                    navController,
                )
            }
            composable<UnitsRoute> { entry ->
                val route = entry.toRoute<UnitsRoute>()
                val store = rememberStore<UnitsStore>()
                UnitsScreen(
                    route,
                    store,
                    navController,
                )
            }
            composable<FractionsRoute> { entry ->
                val route = entry.toRoute<FractionsRoute>()
                val store = rememberStore<FractionsStore>()
                FractionsScreen(
                    route,
                    store,
                    navController,
                )
            }
        }
    }
}
