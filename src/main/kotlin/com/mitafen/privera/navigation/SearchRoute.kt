package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/** Search screen. */
@Serializable data object SearchRoute : AppRoute
