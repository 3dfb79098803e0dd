package com.mitafen.privera.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.mitafen.privera.core.mvi.rememberStore
import com.mitafen.privera.feature.plan.presentation.PlanScreen
import com.mitafen.privera.feature.plan.presentation.PlanStore
import com.mitafen.privera.feature.variant.presentation.VariantHistoryScreen
import com.mitafen.privera.feature.variant.presentation.VariantHistoryStore
import com.mitafen.privera.feature.variant.presentation.VariantScreen
import com.mitafen.privera.feature.variant.presentation.VariantStore
import org.koin.core.parameter.parametersOf

// Composable destinations for the variant, variant history and plan routes: each
// reads its route arguments and builds its screen's store from them.

@Composable
private fun AnimatedContentScope.variantRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // The declared type picks which route class the entry's arguments are decoded into, so it must
    // be the route this destination is registered under.
    val route: VariantRoute = entry.toRoute()
    val store = rememberStore<VariantStore> {
        // Koin hands these values to the store definition in this order, subject then exam, so the
        // definition must read them in the same order.
        parametersOf(route.subject, route.exam)
    }
    VariantScreen(
        store = store,
        navController = navController,
    )
}

@Composable
private fun AnimatedContentScope.variantHistoryRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val route: VariantHistoryRoute = entry.toRoute()
    val store = rememberStore<VariantHistoryStore> {
        // Same subject, exam order as the variant store.
        parametersOf(route.subject, route.exam)
    }
    VariantHistoryScreen(
        store = store,
        navController = navController,
    )
}

@Composable
private fun AnimatedContentScope.planRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    val route: PlanRoute = entry.toRoute()
    val store = rememberStore<PlanStore> {
        // Same subject, exam order as the variant store.
        parametersOf(route.subject, route.exam)
    }
    PlanScreen(
        store = store,
        navController = navController,
    )
}
