package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/** The startup screen. */
@Serializable data object StartupRoute : AppRoute
