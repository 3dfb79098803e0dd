/*
 * Hosts the app's navigation graph, whose startup destination reads stored papers once and
 * redirects. With no subjects it goes to SystemRoute, otherwise to HomeRoute for the last mode and
 * its first visible subject, removing itself from the back stack either way.
 */
package com.mitafen.privera.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

// Registers the navigation destinations of the app's NavHost, one composable per route.
@Composable
fun AppNavHost(
    navController: NavHostController,
) {
    // Kept across recreation so the redirect is not launched again once done; it is set only on
    // the HomeRoute path.
    var started by rememberSaveable { mutableStateOf(false) }

    // Forward entries slide in from one twelfth of the width, e.g. 100 px on a 1200 px screen;
    // back navigation slides in from the opposite side.
    NavHost(
        navController = navController,
        startDestination = StartupRoute,
        modifier = Modifier.fillMaxSize(),
        enterTransition = { fadeIn(tween(180)) + slideInHorizontally(tween(220)) { it / 12 } },
        exitTransition = { fadeOut(tween(140)) },
        popEnterTransition = { fadeIn(tween(180)) + slideInHorizontally(tween(220)) { -it / 12 } },
        popExitTransition = { fadeOut(tween(140)) },
    ) {
        // Mode + subject selection
        composable<StartupRoute> {
            if (!started) {
                LaunchedEffect(Unit) {
                    val snap = PaperRepository.snapshotOnce()
                    val lastMode = PaperRepository.currentModeOnce() ?: "exam"

                    if (snap.subjects.isEmpty()) {
                        navController.navigate(SystemRoute) { popUpTo(StartupRoute) { inclusive = true } }
                        return@LaunchedEffect
                    }

                    val targetMode = lastMode
                    // Throws if the mode has no entry in the map or no subject is visible in it.
                    val targetSubject = snap.subjects.first { it.id in snap.visibleSubjectIdsByMode.getValue(targetMode) }.id

                    started = true
                    navController.navigate(HomeRoute(targetMode, targetSubject)) { popUpTo(StartupRoute) { inclusive = true } }
                }
            }
        }
    }
}
