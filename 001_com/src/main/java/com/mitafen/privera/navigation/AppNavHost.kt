package com.mitafen.privera.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

@Composable
fun AppNavHost(navController: NavHostController) {
    // Saveable so that after rotation or process recreation a restored back stack without
    // StartupRoute does not leave this false and block pending targets forever.
    val started = rememberSaveable { mutableStateOf(false) }
    val pending by LaunchTarget.pending.collectAsState()

    // Once the app has started and a launch target is pending, consume it
    // and navigate to the matching screen.
    LaunchedEffect(started.value, pending) {
        // Targets that arrive before startup stay pending; the effect reruns once started flips to
        // true.
        if (!started.value) return@LaunchedEffect
        if (pending == null) return@LaunchedEffect
        // Consume can still yield null if the target was taken after pending was read; nothing
        // navigates then.
        val consumed = LaunchTarget.consume() ?: return@LaunchedEffect
        when (consumed) {
            Target.Review -> {
                // Don't navigate if we're already on the all-subjects review quiz.
                val inReview = navController.currentBackStackEntry
                    ?.destination?.hasRoute<QuizRoute>() == true &&
                        navController.currentBackStackEntry?.toRoute<QuizRoute>()
                            ?.isAllSubjectsReview == true
                if (!inReview) {
                    navController.navigate(QuizRoute(reviewMode = true))
                }
            }
            is Target.Plan -> {
                // Don't stack the same Plan screen twice.
                val currentTopSame = navController.currentBackStackEntry
                    ?.destination?.hasRoute<PlanRoute>() == true &&
                        navController.currentBackStackEntry?.toRoute<PlanRoute>()
                            ?.let { it.subject == consumed.subject && it.exam == consumed.exam } == true
                if (!currentTopSame) {
                    navController.navigate(
                        PlanRoute(subject = consumed.subject, exam = consumed.exam),
                    )
                }
            }
            is Target.Sync -> {
                // Sync always navigates, so repeated sync targets stack copies of the screen.
                navController.navigate(SyncRoute(url = consumed.url))
            }
            Target.Support -> {
                // SupportRoute has no arguments, so matching the destination alone identifies it.
                val onSupport = navController.currentBackStackEntry
                    ?.destination?.hasRoute<SupportRoute>() == true
                if (!onSupport) navController.navigate(SupportRoute)
            }
        }
    }

    NavHost(navController = navController, startDestination = StartupRoute) {
        composable<StartupRoute> {
            StartupAnimationScreen(
                onStart = {
                    started.value = true
                    navController.navigate(HomeRoute) {
                        // Removing StartupRoute inclusively keeps Back on Home from replaying the
                        // startup animation.
                        popUpTo(StartupRoute) { inclusive = true }
                    }
                },
            )
        }
    }
}
