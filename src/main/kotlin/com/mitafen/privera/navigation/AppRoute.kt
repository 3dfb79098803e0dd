package com.mitafen.privera.navigation

/**
 * Trasy aplikacji.
 */
sealed interface AppRoute
