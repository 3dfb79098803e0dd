/*
 * Holds one catalog entry: its display text, subject slug and navigation route.
 */
package com.mitafen.privera.feature.catalog.presentation

import com.mitafen.privera.navigation.AppRoute

data class Tool(
    val glyph: String,
    val title: String,
    val description: String,
    val subject: String,
    val route: AppRoute,
)
