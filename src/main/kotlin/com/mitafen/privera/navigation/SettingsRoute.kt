package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/** Settings screen. */
@Serializable data object SettingsRoute : AppRoute
