/*
 * Builds the app's Compose navigation graph and drives it from a Navigator's command stream.
 * AppNavHost creates one NavHostController, collects the navigator's commands in a LaunchedEffect
 * and applies each one to that controller, while NavHost maps each route type to a destination
 * composable. Every destination builds its store through storeWithHolder, keyed by the store
 * class's simple name, with Koin parameters that start with the injected Navigator, then passes
 * that store to its screen.
 */
package com.mitafen.privera.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.rememberStore
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

@Composable
fun AppNavHost(
    navigator: Navigator,
    modifier: Modifier = Modifier,
) {
    val navController = rememberNavController()

    // Forward one-shot navigation commands to the nav controller.
    LaunchedEffect(navigator, navController) {
        // Collection runs for as long as the effect lives, and it restarts if either the navigator
        // or the controller instance changes, so commands always reach the controller that is
        // currently shown.
        navigator.commands.collect { command ->
            when (command) {
                is NavCommand.Navigate -> navController.navigateSafe(command.destination)
                // The Boolean returned by popBackStack is ignored, so a Back command with nothing
                // to pop has no visible effect here.
                NavCommand.Back -> navController.popBackStack()
            }
        }
    }

    // Only enter and exit fades of 280 ms are set, and Navigation Compose uses them as the default
    // pop transitions too, so going back fades the same way.
    NavHost(
        navController = navController,
        startDestination = HomeRoute,
        enterTransition = { fadeIn(tween(280)) },
        exitTransition = { fadeOut(tween(280)) },
        modifier = modifier,
    ) {
        composable<HomeRoute> {
            HomeDestination()
        }
        // The typeMap entries let the route's arguments carry RenderedImage and
        // RenderingConstraints values, which the default type-safe route handling cannot encode.
        composable<FracturesRoute>(
            typeMap = mapOf(
                nullableNavType<RenderedImage>(),
                nullableNavType<RenderingConstraints>(),
            ),
        ) {
            FracturesDestination(navController = navController)
        }
        composable<RenderingEngineRoute> {
            RenderingEngineDestination(navController = navController)
        }
        composable<PropertiesRoute> {
            PropertiesDestination(navController = navController)
        }
        composable<AboutRoute> {
            AboutDestination(navController = navController)
        }
    }
}

/**
 * Resolves the [Navigator] from Koin.
 */
@Composable
private fun rememberNavigator(): Navigator =
    koinInject { parametersOf() }.let { navigator ->
        navigator
    }

@Composable
private fun HomeDestination() {
    // The home store gets the navigator plus a fixed list of four ArtItems numbered 0 to 3.
    val store = storeWithHolder<HomeStore, HomeStore, HomeStoreInitializer>(
        key = HomeStore::class.simpleName!!,
        parameters = { parametersOf(rememberNavigator(), listOf(ArtItem(0), ArtItem(1), ArtItem(2), ArtItem(3))) },
    )
    HomeScreen(store = store)
}

@Composable
private fun FracturesDestination(navController: NavHostController) {
    // The route arguments are read once and used both to build the store and to choose the screen
    // below.
    val args = currentRoute<FracturesRoute>()
    val store = storeWithHolder<FracturesStore, FracturesStore, FracturesStoreInitializer>(
        key = FracturesStore::class.simpleName!!,
        parameters = { parametersOf(rememberNavigator(), args) },
    )

    // All three preset branches share one store instance, so switching screens by preset does not
    // change which store holds the state.
    when (args.preset) {
        is com.mitafen.privera.feature.engine.model.EnginePreset.Rendering -> {
            FracturesScreen(store = store, navController = navController)
        }

        com.mitafen.privera.feature.engine.model.EnginePreset.Effect -> {
            EffectPresetScreen(store = store, navController = navController)
        }

        com.mitafen.privera.feature.engine.model.EnginePreset.ColorMath -> {
            ColorMathScreen(store = store, navController = navController)
        }
    }

}

@Composable
private fun RenderingEngineDestination(navController: NavHostController) {
    val store = storeWithHolder<RenderingEngineStore, RenderingEngineStore, RenderingEngineStoreInitializer>(
        key = RenderingEngineStore::class.simpleName!!,
        parameters = { parametersOf(rememberNavigator(), getString(Res.string.rendering_engine_title)) },
    )
    RenderingEngineScreen(store = store, navController = navController)
}

@Composable
private fun PropertiesDestination(navController: NavHostController) {
    val store = storeWithHolder<PropertiesStore, PropertiesStore, PropertiesStoreInitializer>(
        key = PropertiesStore::class.simpleName!!,
        parameters = { parametersOf(rememberNavigator(), getPlatform()) },
    )
    PropertiesScreen(store = store, navController = navController)
}

@Composable
private fun AboutDestination(navController: NavHostController) {
    val store = storeWithHolder<AboutStore, AboutStore, AboutStoreInitializer>(
        key = AboutStore::class.simpleName!!,
        parameters = { parametersOf(rememberNavigator(), getPlatform()) },
    )
    AboutScreen(store = store, navController = navController)
}
