package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/** The redox reference module. */
@Serializable data object RedoxRoute : AppRoute
