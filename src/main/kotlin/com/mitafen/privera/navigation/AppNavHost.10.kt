/*
 * Builds the app's navigation graph, starting at the decks list and using one set of enter, exit
 * and pop transitions for every destination. Each typed route obtains its store from Koin, wraps
 * it in a StoreHolder view model owned by that back stack entry, and hands it to its screen with
 * the shared controller.
 */
package com.mitafen.privera.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.StoreHolder
import org.koin.compose.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf

// Each destination resolves its store from Koin and keeps it in a StoreHolder view model
// keyed by the store's class name.
@Suppress("LongMethod")
@Composable
fun AppNavHost(navController: NavHostController) {
    // All four transition factories below share this one spec.
    val animationSpec = LocalAnimationSpec.current

    NavHost(
        navController = navController,
        startDestination = DecksRoute,
        enterTransition = getEnterTransition(animationSpec),
        exitTransition = getExitTransition(animationSpec),
        popEnterTransition = getPopEnterTransition(animationSpec),
        popExitTransition = getPopExitTransition(animationSpec)
    ) {
        composable<DecksRoute> {
            val koin = getKoin()
            // The initializer runs only when this entry has no holder yet, so recompositions reuse
            // the same store.
            val holder = viewModel<StoreHolder<DecksStore>>(
                initializer = remember { { StoreHolder(koin.get<DecksStore>()) } }
            )
            DecksScreen(store = holder.store, navController = navController)
        }
        composable<DecksLearningRoute> {
            val koin = getKoin()
            // Only this destination and the session one pass an explicit key; the others use the
            // default view model key.
            val key = DecksLearningStore::class.simpleName
            val holder = viewModel<StoreHolder<DecksLearningStore>>(
                key = key,
                initializer = remember(koin) { { StoreHolder(koin.get<DecksLearningStore>()) } }
            )
            DecksLearningScreen(store = holder.store, navController = navController)
        }
        composable<SessionRoute> { backStackEntry ->
            val koin = getKoin()
            // Decodes this entry's typed arguments; the deck is read once when the holder is
            // created and stays fixed for that store.
            val route = backStackEntry.toRoute<SessionRoute>()
            val key = SessionStore::class.simpleName
            val holder = viewModel<StoreHolder<SessionStore>>(
                key = key,
                initializer = remember(koin) {
                    { StoreHolder(koin.get<SessionStore> { parametersOf(route.deck) }) }
                }
            )
            SessionScreen(store = holder.store, navController = navController)
        }
        composable<SessionsOverviewRoute> {
            val koin = getKoin()
            val holder = viewModel<StoreHolder<SessionsOverviewStore>>(
                initializer = remember { { StoreHolder(koin.get<SessionsOverviewStore>()) } }
            )
            SessionsOverviewScreen(
                store = holder.store,
                navController = navController
            )
        }
    }
}
